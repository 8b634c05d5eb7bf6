package me.solrora.peyajauth.service;

import java.util.logging.Logger;

/**
 * Premium (Mojang) account verification service. The proxy's online mode does the verifying, so
 * this holds only the cache expiry and logger it is started with.
 */
public class MojangService {

    private final long cacheExpiryMs;
    private final Logger logger;

    public MojangService(long cacheExpiryMs, Logger logger) {
        this.cacheExpiryMs = cacheExpiryMs;
        this.logger = logger;
    }
}
