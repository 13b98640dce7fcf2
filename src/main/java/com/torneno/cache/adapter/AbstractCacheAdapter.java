/*
 * Turns a configuration into a concrete cache adapter by funnelling it into overridable construct
 * hooks. A classpath resource name or an input stream is read fully into a string, and every
 * literal ${cluster} is replaced with the suite's cluster name. The text is then offered to the
 * Reader hook, then to the InputStream hook with UTF-8 bytes, then to the no-argument hook. Each
 * hook throws NotImplementedException unless a subclass overrides it, and the first one that does
 * not throw builds the adapter. When no configuration is available, only the no-argument hook is
 * tried.
 */
package com.torneno.cache.adapter;

import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.util.ClassLoaderUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/*
 * Abstracts construction from configuration input streams
 */
public abstract class AbstractCacheAdapter {

	private static final String LOG_NAME = AbstractCacheAdapter.class.getName();
	private static final Logger LOG = Logger.getLogger(LOG_NAME);
	/**
	 * Loaded once when the class initializes. It supplies the cluster name substituted into
	 * configurations.
	 */
	private final static SuiteConfiguration suite = (SuiteConfiguration) ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
	
	@SuppressWarnings("serial")
	private static class NotImplementedException extends Exception {
		public NotImplementedException(String msg) {
			super(msg);
		}
	}

	protected void configure(String configurationFile) throws IOException {
		// A null or empty name, or a lookup that yields null, sends construction to the
		// no-argument hook instead of a configuration.
		InputStream is = (configurationFile != null && configurationFile.length() > 0) ? ClassLoaderUtils.loadResourceFromClasspath(configurationFile): null;
    	if (is == null) {
    		try {
				construct();
			} catch (Exception e) {
				// Any failure here, including an unimplemented hook, becomes an IOException naming
				// the file. The original exception is not attached.
				throw new IOException("Could not create " + getClass().getName() + " cache adapter. Config File '" + configurationFile + "' could not be loaded from the classpath.");
			}
			return;
    	} 
    	try {
    		configure(is);
    	} finally {
    		// Closes the resource even when configure or a hook throws.
    		if (is != null) is.close();
    	}
	}
	
	private String getDefaultClusterName() {
		return suite.getCluster();
	}
	
	protected void configure(InputStream configuration) throws IOException {
    	if (configuration == null) {
    		try {
				construct();
			} catch (Exception e) {
				throw new IOException("Could not create " + getClass().getName() + " cache adapter. Input stream is null.");
			}
			return;
    	}
    	
        StringWriter stringWriter = new StringWriter();
        char[] buffer = new char[16384];
        
        // Without an explicit charset this decodes with the platform default charset.
        // construct(String) later re-encodes the text as UTF-8.
        InputStreamReader inputStreamReader = new InputStreamReader(configuration);
        try {
        	int read = 0;
        	try {
		        do {
					read = inputStreamReader.read(buffer);
		            if (read >= 0) {
		                stringWriter.append(new String(buffer, 0, read));
		            }
		        } while (read >= 0);
			} catch (IOException e) {
				// A read error is logged, not rethrown, so construction goes on with whatever text
				// was read before the failure.
				LOG.error("Unexpected error in reading configuration file", e);
			}
        } finally {
        	inputStreamReader.close();
        }
        
        // Every occurrence is replaced literally because the pattern is quoted. For example,
        // "name=${cluster}-cache" with cluster "eu1" becomes "name=eu1-cache".
        String configData = stringWriter.toString();
        
        // Substitute the ${cluster} placeholder with the configured cluster name
        configData = configData.replaceAll(Pattern.quote("${cluster}"), getDefaultClusterName());
        
        construct(configData);
	}
	
	/**
	 * Tries the hooks in order Reader, InputStream, no-argument, falling through only on
	 * NotImplementedException. Other exceptions, checked or unchecked, propagate straight out.
	 */
	protected void construct(String configuration) throws IOException {

		StringReader reader = new StringReader(configuration);
    	try {
    		construct(reader);
    	} catch (NotImplementedException e) {
    		reader.close(); // always safe to close multiple times
    		ByteArrayInputStream inputStream = new ByteArrayInputStream(configuration.getBytes("UTF-8"));
    		try {
        		construct(inputStream);
        	} catch (NotImplementedException e2) {
        		inputStream.close(); // always safe to close multiple times
        		try {
                	construct();
                } catch (NotImplementedException e3) {
            		// Reached only when none of the three hooks is overridden.
            		throw new IOException(e3.getCause());
            	}
        	} finally {
        		inputStream.close();
        	}
    	} finally {
    		reader.close();
    	}
	}	
	
    /**
     * Default hook. A subclass overrides this or one of the other two to build itself.
     */
    protected void construct (Reader configuration) throws NotImplementedException, IOException {
		throw new NotImplementedException("Could not create " + getClass().getName() + " cache adapter from Reader.");
	}
	
    protected void construct (InputStream configuration) throws NotImplementedException, IOException {
		throw new NotImplementedException("Could not create " + getClass().getName() + " cache adapter from InputStream.");
	}

    protected void construct () throws NotImplementedException, IOException {
		throw new NotImplementedException("Could not create " + getClass().getName() + " cache adapter.");
	}
}
