/*
 * Boots a Spring Boot web app from the main method with the command-line arguments, so the cas
 * package's filters can be exercised over real HTTP requests.
 */
package com.evmeren.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * A host app: scanning com.evmeren.cas brings in the library's filters, endpoint and settings.
 */
@SpringBootApplication(scanBasePackages = {"com.evmeren.example", "com.evmeren.cas"})
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
