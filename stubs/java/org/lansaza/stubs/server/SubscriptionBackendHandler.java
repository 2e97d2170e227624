// Stand-in for the subscription validation backend, which can't be had here: a plain handler for
// /api/validate/subscription on the local stand-in API server. It answers from the purchase token
// sent in header "x-kustom-sku-token". The billing stand-in (com.android.billingclient.api) only
// makes tokens through its test hook, in the form "<state>.<productId>.<serial>":
//   state "valid"   -> 200 (subscription valid)
//   state "expired" -> 401 (subscription expired)
//   anything else (no token, another form, a product that differs from "x-kustom-sku-name") -> 500.
package org.lansaza.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class SubscriptionBackendHandler implements HttpHandler {

    public static final String HEADER_TOKEN = "x-kustom-sku-token";
    public static final String HEADER_PRODUCT = "x-kustom-sku-name";

    public SubscriptionBackendHandler() {
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst(HEADER_TOKEN);
        String product = exchange.getRequestHeaders().getFirst(HEADER_PRODUCT);
        int code = statusFor(token, product);
        String body = "{\"status\":" + code + "}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer for a token: 200 valid, 401 expired, 500 anything else. */
    public static int statusFor(String token, String product) {
        if (token == null) return 500;
        String[] parts = token.split("\\.", 3);
        if (parts.length != 3 || parts[1].isEmpty() || parts[2].isEmpty()) return 500;
        if (product != null && !product.equals(parts[1])) return 500;
        switch (parts[0]) {
            case "valid":
                return 200;
            case "expired":
                return 401;
            default:
                return 500;
        }
    }
}
