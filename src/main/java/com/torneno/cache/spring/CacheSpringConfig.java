/*
 * Spring configuration that enables annotation-driven caching and exposes a SpringCacheManager
 * bean wrapping the object returned by CacheManager.getInstance().
 */
package com.torneno.cache.spring;

import com.torneno.cache.CacheManager;

import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableCaching
public class CacheSpringConfig {

    @Bean
    public SpringCacheManager cacheManager() {
        return new SpringCacheManager(CacheManager.getInstance());
    }
}
