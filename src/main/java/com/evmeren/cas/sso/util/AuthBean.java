/*
 * Registers a RestTemplate under the name casRestTemplate and marks it with @LoadBalanced, so
 * Spring Cloud resolves service names in its request URLs through the load balancer.
 */
package com.evmeren.cas.sso.util;

import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class AuthBean {
    /**
     * 带负载均衡的 RestTemplate
     */
    @Bean("casRestTemplate")
    @LoadBalanced
    public RestTemplate restTemplate(){
        return new RestTemplate();
    }
}
