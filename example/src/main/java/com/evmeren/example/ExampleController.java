/*
 * Two endpoints that show what reaches a controller once the cas filters have passed a request on.
 * /hello greets the CAS user or "guest", and /echo returns the raw body, so tests can see whether
 * the body survived the filters' reads.
 */
package com.evmeren.example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.client.validation.Assertion;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.SessionAttribute;

@RestController
public class ExampleController {

    /** The logged-in user, from the assertion that ticket validation keeps in the session. */
    @GetMapping("/hello")
    public String hello(@SessionAttribute(name = "_const_cas_assertion_", required = false) Assertion assertion) {
        // The session attribute is optional, so a request that never validated a ticket gets null
        // here and the reply "hello guest" instead of an error.
        return "hello " + (assertion == null ? "guest" : assertion.getPrincipal().getName());
    }

    /** Answers the body it received. */
    @PostMapping("/echo")
    public String echo(HttpServletRequest request) throws IOException {
        // The body is decoded as UTF-8 whatever the request's declared charset, and it is read
        // from whatever stream the wrapping filters hand on.
        return StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
    }
}
