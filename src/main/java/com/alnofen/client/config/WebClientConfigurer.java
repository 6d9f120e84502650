package com.alnofen.client.config;

import com.alnofen.client.api.JsonApiReader;
import com.alnofen.client.api.JsonApiWriter;
import com.alnofen.client.util.CustomAddressResolverGroup;
import com.alnofen.client.util.AlnoFenUrlRouting;

import io.netty.channel.ChannelOption;

import java.net.URI;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.web.reactive.function.client.WebClientCustomizer;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFunction;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

/**
 * Customizes every WebClient built from the Spring Boot builder: fixed connect and response
 * timeouts, a custom resolver, JSON:API codecs, and a filter that fails over between the .com and
 * .ru variants of alnofen hosts. The caches are per instance and in memory. Each map call is
 * atomic, but the multi-step lookups below can interleave with concurrent updates from other
 * requests.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class WebClientConfigurer implements WebClientCustomizer {

    private final JsonApiWriter jsonApiWriter;
    private final JsonApiReader jsonApiReader;
    private final ClientProperties clientProperties;
    
  
    // Cache successful domains: baseHost -> successfulDomain
    private final ConcurrentHashMap<String, String> successfulDomains = new ConcurrentHashMap<>();
    
    // Cache failed domains: baseHost -> failedDomain
    private final ConcurrentHashMap<String, String> failedDomains = new ConcurrentHashMap<>();
    
    // Context key for storing request URI
    public static final String CTX_REQUEST_URI = "requestUri";
    public static final String DIRECT_UPLOAD_REQUEST = "directUploadRequest";

    @Override
    public void customize(WebClient.Builder webClientBuilder) {
        webClientBuilder
                .defaultHeader("User-Agent", clientProperties.getUserAgent())
                .clientConnector(new SystemProxyHttpConnector(
                        HttpClient
                                .create()
                                .resolver(CustomAddressResolverGroup.INSTANCE)
                                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)
                                .responseTimeout(Duration.ofSeconds(30))
                ))
                .filter((request, next) -> {
                    URI originalUri = request.url();
                    // A missing attribute, or any value other than Boolean.TRUE, means a normal
                    // request.
                    boolean directUpload = Boolean.TRUE.equals(request.attribute(DIRECT_UPLOAD_REQUEST).orElse(null));
                    
                    // Apply successful/failed domain if available.
                    URI modifiedUri = directUpload
                            ? forceDirectUploadDomain(originalUri)
                            : applySuccessfulDomainIfAvailable(originalUri);
                    
                    // Rebuild request with modified URI
                    if (directUpload) {
                        log.debug("Direct upload request uses {}", modifiedUri.getHost());
                        // Direct uploads bypass failover. Only a 2xx response is cached as a
                        // success, a non-2xx response is returned unchanged, and errors propagate
                        // without being recorded.
                        return next.exchange(ClientRequest.from(request)
                                        .url(modifiedUri)
                                        .build())
                                .contextWrite(ctx -> ctx.put(CTX_REQUEST_URI, modifiedUri))
                                .flatMap(response -> {
                                    if (response.statusCode().is2xxSuccessful()) {
                                        recordSuccessfulDomain(modifiedUri);
                                    } else {
                                        log.warn("Direct upload request to {} returned {}", modifiedUri.getHost(), response.statusCode());
                                    }
                                    return Mono.just(response);
                                });
                    }

                    // Direct mod content links are requested as they are, without domain switching.
                    if (AlnoFenUrlRouting.isDirectModContentUri(modifiedUri)) {
                        // Mod content links are not cached and not failed over, whatever the
                        // response.
                        return next.exchange(ClientRequest.from(request)
                                        .url(modifiedUri)
                                        .build())
                                .contextWrite(ctx -> ctx.put(CTX_REQUEST_URI, modifiedUri));
                    }

                    // Check if domains are the same (no alternative domain), skip retry logic
                    if (Objects.equals(modifiedUri.getHost(), getAlternativeDomain(modifiedUri).getHost())) {
                        // Hosts with no alternative (null, or outside alnofen) skip both the
                        // caching and the retry logic.
                        return next.exchange(ClientRequest.from(request)
                                        .url(modifiedUri)
                                        .build())
                                .contextWrite(ctx -> ctx.put(CTX_REQUEST_URI, modifiedUri));
                    }
                    
                    // Check if current host is marked as failed - if so, use alternative immediately
                    String currentHost = modifiedUri.getHost();
                    // A URI without a host goes straight to the normal flow.
                    if (currentHost != null) {
                        String baseHost = getBaseHost(currentHost);
                        String failedDomain = failedDomains.get(baseHost);
                        
                        // The pair's failure slot names this exact host, so it is the variant most
                        // recently seen failing.
                        if (Objects.equals(failedDomain, currentHost)) {
                            // Current host is marked as failed, try alternative first
                            URI alternativeUri = getAlternativeDomain(modifiedUri);
                            String alternativeHost = alternativeUri.getHost();
                            
                            if (!Objects.equals(alternativeHost, currentHost)) {
                                String alternativeBaseHost = getBaseHost(alternativeHost);
                                String failedAlternativeDomain = failedDomains.get(alternativeBaseHost);
                                                    
                                // If alternative is not marked as failed, use it immediately
                                if (!Objects.equals(failedAlternativeDomain, alternativeHost)) {
                                    log.debug("Domain '{}' is marked as failed, using alternative '{}' immediately", 
                                            currentHost, alternativeHost);
                                                        
                                    // If the alternative returns 5xx, it is recorded as failed but
                                    // its response is still returned. The original host is not
                                    // tried again within this request.
                                    return next.exchange(ClientRequest.from(request)
                                                    .url(alternativeUri)
                                                    .build())
                                            .contextWrite(ctx -> ctx.put(CTX_REQUEST_URI, alternativeUri))
                                            .flatMap(response -> {
                                                            if (isReachableDomainResponse(response)) {
                                                                recordSuccessfulDomain(alternativeUri);
                                                                return Mono.just(response);
                                                            } else {
                                                                // Alternative also returned an unreachable domain response
                                                                recordFailedDomain(alternativeUri);
                                                                return Mono.just(response);
                                                            }
                                            })
                                                            .onErrorResume(error -> {
                                                                // Alternative also failed with connection error
                                                                recordFailedDomain(alternativeUri);
                                                                log.warn("Alternative domain '{}' also failed: {}", 
                                                                        alternativeHost, error.getMessage());
                                                                // The original error is rethrown after the failure
                                                                // is recorded. No third attempt is made.
                                                                return Mono.error(error);
                                                            });
                                } else {
                                    // Both domains are marked as failed, clear cache and continue with domain resolution
                                    log.info("Both domains are marked as failed for '{}' ({} and {}), clearing cache and retrying with preference",
                                            baseHost, currentHost, alternativeHost);
                                    // For alnofen hosts both calls clear the same key. The
                                    // second matters only if the two base hosts differ.
                                    clearDomainCache(baseHost);
                                    clearDomainCache(getBaseHost(alternativeHost));

                                    // Uses the request's own URI with only the config preference
                                    // applied. The cache was cleared just above, so nothing cached
                                    // affects this choice.
                                    URI retryUri = rewriteUrlIfNecessary(request.url());
                                    return next.exchange(ClientRequest.from(request)
                                                    .url(retryUri)
                                                    .build())
                                            .contextWrite(ctx -> ctx.put(CTX_REQUEST_URI, retryUri))
                                            .flatMap(response -> {
                                                if (isReachableDomainResponse(response)) {
                                                    recordSuccessfulDomain(retryUri);
                                                    return Mono.just(response);
                                                } else {
                                                    recordFailedDomain(retryUri);
                                                    return Mono.just(response);
                                                }
                                            })
                                            .onErrorResume(error -> {
                                                recordFailedDomain(retryUri);
                                                return Mono.error(error);
                                            });
                                }
                            }
                        }
                    }
                    
                    // Normal flow: Execute request
                    AtomicBoolean alternativeTried = new AtomicBoolean();
                    return next.exchange(ClientRequest.from(request)
                                    .url(modifiedUri)
                                    .build())
                            .contextWrite(ctx -> ctx.put(CTX_REQUEST_URI, modifiedUri))
                            .flatMap(response -> {
                                // Handle 5xx responses with retry on alternative domain
                                if (isReachableDomainResponse(response)) {
                                    recordSuccessfulDomain(modifiedUri);
                                    return Mono.just(response);
                                }
                                // Unreachable domain response, record as failure and try alternative domain
                                recordFailedDomain(modifiedUri);
                                alternativeTried.set(true);
                                // The 5xx body is released before the retry, so the first
                                // response's connection is not held while the alternative request
                                // runs.
                                return response.releaseBody()
                                        .then(tryAlternativeDomain(request, next, modifiedUri));
                                    })
                                    .onErrorResume(error -> {
                                        if (alternativeTried.get()) {
                                            return Mono.error(error);
                                        }
                                        // Record failure for current domain
                                recordFailedDomain(modifiedUri);
                                        
                                        // Check if we should try alternative domain
                                        URI alternativeUri = getAlternativeDomain(modifiedUri);
                                        
                                        // A connection error gets one retry on the alternative
                                        // host. Without an alternative, the original error is
                                        // rethrown.
                                        if (!Objects.equals(modifiedUri.getHost(), alternativeUri.getHost())) {
                                            log.debug("Connection error to '{}', trying alternative domain '{}'", 
                                                    modifiedUri.getHost(), alternativeUri.getHost());
                                            return tryAlternativeDomain(request, next, modifiedUri);
                                        } else {
                                            // No alternative available (same domain), propagate error
                                            return Mono.error(error);
                                        }
                                    });
                })

                .codecs(clientCodecConfigurer -> {
                    // Registers the JSON:API reader and writer alongside the default codecs.
                    clientCodecConfigurer.customCodecs().register(jsonApiReader);
                    clientCodecConfigurer.customCodecs().register(jsonApiWriter);
                });
    }
    
    /**
     * Tries the alternative domain (.com <-> .ru) for the given request.
     */
    private Mono<ClientResponse> tryAlternativeDomain(ClientRequest request, ExchangeFunction next, URI modifiedUri) {
        URI alternativeUri = getAlternativeDomain(modifiedUri);
        
        // If domains are the same (no alternative domain), don't retry
        if (Objects.equals(modifiedUri.getHost(), alternativeUri.getHost())) {
            log.warn("No alternative domain available for '{}'", modifiedUri.getHost());
            // A RuntimeException replaces the 5xx response the caller would otherwise have
            // received.
            return Mono.error(new RuntimeException("No alternative domain available"));
        }
        
        // Check if alternative domain is marked as failed
        String alternativeHost = alternativeUri.getHost();
        String alternativeBaseHost = getBaseHost(alternativeHost);
        // Both variants share one key, so right after the caller records modifiedUri as failed,
        // this lookup returns modifiedUri's host. The skip below then applies only if the
        // alternative itself is stored there.
        String failedAlternativeDomain = failedDomains.get(alternativeBaseHost);
        
        if (Objects.equals(failedAlternativeDomain, alternativeHost)) {
            // Alternative is also marked as failed, don't retry
            log.warn("Alternative domain '{}' is already marked as failed, skipping retry", alternativeHost);
            // The caller has already released the first response body, so the caller receives this
            // error rather than that response.
            return Mono.error(new RuntimeException("Both domains are marked as failed"));
        }
        
        log.debug("Retry on alternative domain: {} -> {}", 
                modifiedUri.getHost(), alternativeHost);
        
        // Retry with alternative domain
        return next.exchange(ClientRequest.from(request)
                        .url(alternativeUri)
                        .build())
                .contextWrite(ctx -> ctx.put(CTX_REQUEST_URI, alternativeUri))
                .flatMap(response -> {
                    if (isReachableDomainResponse(response)) {
                        recordSuccessfulDomain(alternativeUri);
                        return Mono.just(response);
                    }
                    // Alternative also returned an unreachable domain response
                    recordFailedDomain(alternativeUri);
                    // The alternative's 5xx response is passed on as it is, and its body is not
                    // released here.
                    return Mono.just(response);
                })
                .onErrorResume(error -> {
                    // Alternative also failed
                    recordFailedDomain(alternativeUri);
                    log.warn("Alternative domain '{}' also failed: {}", 
                            alternativeHost, error.getMessage());
                    
                    // Propagate the error
                    return Mono.error(error);
                });
    }
    
    /**
     * Applies the successful domain if available in cache, or applies the preference
     * from config if not failed. This avoids unnecessary retries by using the working
     * domain or the preferred one.
     */
    private URI applySuccessfulDomainIfAvailable(URI originalUri) {
        // Mod content routing takes priority over the cache and the config preference.
        URI directModContentUri = AlnoFenUrlRouting.routeModContentToDirectDomain(originalUri);
        if (AlnoFenUrlRouting.isDirectModContentUri(directModContentUri)) {
            return directModContentUri;
        }

        // First check if original URL needs rewriting based on preference
        URI rewrittenUri = rewriteUrlIfNecessary(originalUri);
        String currentHost = rewrittenUri.getHost();

        if (currentHost == null) {
            return rewrittenUri;
        }
        
        String baseHost = getBaseHost(currentHost);
        // A cached success outranks the config preference.
        String successfulDomain = successfulDomains.get(baseHost);
        
        // If we have a successful domain in cache and it's different from current host
        // AND it's not marked as failed, use it
        if (successfulDomain != null && !currentHost.equals(successfulDomain)) {
            // Check if successful domain is also marked as failed
            String failedDomain = failedDomains.get(baseHost);
            // A cached success is skipped if the same host has failed since then, because both
            // entries can coexist.
            if (!Objects.equals(failedDomain, successfulDomain)) {
                // Successful domain is not marked as failed, use it
                return URI.create(rewrittenUri.toString().replace(currentHost, successfulDomain));
            }
        }
        
        // If we're using a failed domain, try to use the alternative.
        // However, if the alternative is also marked as failed, clear the cache
        // and use the preference from config
        String failedDomain = failedDomains.get(baseHost);
        if (failedDomain != null) {
            // The scheme is only there so URI can parse a bare host. Only the host of the result
            // is used.
            URI alternativeUri = getAlternativeDomain(URI.create("http://" + failedDomain));
            String alternativeHost = alternativeUri.getHost();
            String alternativeBaseHost = getBaseHost(alternativeHost);
            
            // Check if alternative is also marked as failed
            String failedAlternativeDomain = failedDomains.get(alternativeBaseHost);
            // The first test is true when the failed host has no alternative, for example a host
            // outside the alnofen domains.
            if (Objects.equals(alternativeHost, failedDomain) || Objects.equals(failedAlternativeDomain, alternativeHost)) {
                // Both domains are marked as failed, clear cache and continue with domain resolution
                log.info("Both domains are marked as failed for '{}' ({} and {}), clearing cache and using preference from config",
                        baseHost, failedDomain, alternativeHost);
                clearDomainCache(baseHost);
                clearDomainCache(alternativeBaseHost);
                // Use the preferred domain instead of returning the alternative
                return rewriteUrlIfNecessary(originalUri);
            }
            
            // Alternative is not marked as failed, use it
            if (!currentHost.equals(alternativeHost)) {
                return URI.create(rewrittenUri.toString().replace(currentHost, alternativeHost));
            }
        }
        
        // Reached when there is no failed entry, or when the current host is already the
        // alternative of the failed one.
        rewrittenUri = applyPreferenceIfNotFailed(rewrittenUri, baseHost);

        // Update currentHost after applying preference
        currentHost = rewrittenUri.getHost();

        // Final check: if the URI we're going to use is itself marked as failed,
        // try the alternative domain (which would be the opposite domain from the rewritten one)
        boolean currentHostIsFailed = currentHost != null && Objects.equals(failedDomains.get(baseHost), currentHost);
        if (currentHostIsFailed) {
            URI alternativeUri = getAlternativeDomain(rewrittenUri);
            String alternativeHost = alternativeUri.getHost();
            
            // Hosts outside alnofen have no alternative, and they keep the failed host.
            if (!Objects.equals(alternativeHost, currentHost)) {
                String alternativeBaseHost = getBaseHost(alternativeHost);
                String failedAlternativeDomain = failedDomains.get(alternativeBaseHost);
                
                // Only use alternative if it's not also marked as failed
                if (!Objects.equals(failedAlternativeDomain, alternativeHost)) {
                    log.debug("Current host '{}' is marked as failed, switching to '{}'", currentHost, alternativeHost);
                    // This returns the alternative of the rewritten URI, not of the original.
                    return alternativeUri;
                } else {
                    // Both domains are marked as failed, clear cache and use preference from config
                    log.info("Both domains are marked as failed for '{}' ({} and {}), clearing cache and using preference from config",
                            baseHost, currentHost, alternativeHost);
                    clearDomainCache(baseHost);
                    clearDomainCache(getBaseHost(alternativeHost));
                    // Continue with the rewritten URI (will try the preference which is now cleared from cache)
                    return rewriteUrlIfNecessary(originalUri);
                }
            }
        }
        
        return rewrittenUri;
    }
    

    /**
     * Checks whether a response shows the domain is reachable.
     * Only 5xx responses count as domain-level failures; client errors such as 400
     * are application responses and do not trigger domain switching.
     */
    private boolean isReachableDomainResponse(ClientResponse response) {
        // Only 5xx counts as a domain failure. 1xx to 4xx all count as reachable, so a 404 still
        // records the host as successful.
        return !response.statusCode().is5xxServerError();
    }
    
    /**
     * Extracts the base host by removing the TLD (last part after the final dot).
     * Example: "alnofen.com" -> "alnofen", "api.example.com" -> "api.example"
     */
    private String getBaseHost(String host) {
        int lastDotIndex = host.lastIndexOf('.');
        // A dot at index 0 or no dot leaves the host unchanged, for example ".com" stays ".com".
        if (lastDotIndex > 0) {
            return host.substring(0, lastDotIndex);
        }
        return host;
    }
    
    /**
     * Records a successful domain. Future requests to the same baseHost
     * will use this domain instead of rewriting based on preference.
     */
    private void recordSuccessfulDomain(URI uri) {
        String host = uri.getHost();
        // getBaseHost drops only the last label, so "x.alnofen.com" and "x.alnofen.ru" share
        // the key "x.alnofen". Each pair therefore has one success slot and one failure slot,
        // and each slot holds whichever variant was recorded last. The host must be non-null here.
        String baseHost = getBaseHost(host);
        
        // Storing a success also clears the pair's failure entry. A later failure does not clear
        // the success entry, so both maps can hold an entry for the same key.
        successfulDomains.put(baseHost, host);
        // Clear any previous failure for this base host
        failedDomains.remove(baseHost);
    }
    
    /**
     * Records a failed domain. The failed host is stored under its base host
     * so we can check if it's marked as failed.
     */
    public void recordFailedDomain(URI uri) {
        String host = uri.getHost();
        // A null host is ignored here, unlike in recordSuccessfulDomain.
        if (host == null) {
            return;
        }
        String baseHost = getBaseHost(host);
        // Overwrites any earlier failed variant of the same pair, so after this call a lookup by
        // either variant's base host returns this host.
        failedDomains.put(baseHost, host);
        log.warn("Domain '{}' marked as unavailable", host);
    }
    
    /**
     * Clears the failed/success cache for a specific base host.
     * Used when both domains are marked as failed to retry.
     */
    public void clearDomainCache(String baseHost) {
        failedDomains.remove(baseHost);
        successfulDomains.remove(baseHost);
        log.debug("Cleared domain cache for '{}'", baseHost);
    }
    
    /**
     * Clears all domain caches (both successful and failed).
     */
    public void clearAllDomainCache() {
        failedDomains.clear();
        successfulDomains.clear();
        log.debug("Cleared all domain cache");
    }
    
    
    /**
     * Returns the alternative URL (switching between .com and .ru domains).
     * Invalid URLs are returned unchanged.
     */
    public String getAlternativeUrl(String urlString) {
        if (urlString == null) {
            return null;
        }
        try {
            // URI.create throws IllegalArgumentException for malformed input. That exception is
            // caught below and the input is returned as is.
            URI uri = URI.create(urlString);
            return getAlternativeDomain(uri).toString();
        } catch (IllegalArgumentException e) {
            log.warn("Invalid URL string: {}", urlString, e);
            return urlString;
        }
    }
    
    /**
     * Returns the alternative domain (switching between .com and .ru domains).
     * Configured client-switch-domains are switched between their .com and .ru variants.
     * Hosts outside the alnofen domains are returned unchanged.
     */
    private URI getAlternativeDomain(URI uri) {
        String host = uri.getHost();
        if (host == null) {
            return uri;
        }
        
        // Check if this is alnofen domain
        if (!host.equals("alnofen.com") && !host.endsWith(".alnofen.com")
                && !host.equals("alnofen.ru") && !host.endsWith(".alnofen.ru")) {
            return uri;
        }

        String urlString = uri.toString();

        // First, check whether the host is one of the configured switch domains
        if (clientProperties.getClientSwitchDomains() != null) {
            // An entry d maps "d.alnofen.com" to "d.alnofen.ru" and back. The first matching
            // entry wins.
            for (String domain : clientProperties.getClientSwitchDomains()) {
                // Check if current host is a configured domain (com or ru variant)
                if (host.equals(domain + ".alnofen.com")) {
                    // Switch to the .ru variant
                    return URI.create(urlString.replace(host, domain + ".alnofen.ru"));
                } else if (host.equals(domain + ".alnofen.ru")) {
                    // Switch to the .com variant
                    return URI.create(urlString.replace(host, domain + ".alnofen.com"));
                }
            }
        }
        
        // If no configured domain switching needed, switch between base domains .com and .ru
        if (host.endsWith(".com")) {
            return URI.create(urlString.replace("alnofen.com", "alnofen.ru"));
        } else if (host.endsWith(".ru")) {
            return URI.create(urlString.replace("alnofen.ru", "alnofen.com"));
        }
        
        return uri;
    }

    // Direct uploads always go to the .ru variant of a .alnofen.com host
    private URI forceDirectUploadDomain(URI uri) {
        String host = uri.getHost();
        if (host != null && host.endsWith(".alnofen.com")) {
            // "up.alnofen.com" becomes "up.alnofen.ru". The bare "alnofen.com" lacks the
            // leading dot and is returned unchanged.
            String directHost = host.substring(0, host.length() - ".com".length()) + ".ru";
            return URI.create(uri.toString().replace(host, directHost));
        }
        return uri;
    }
    
    /**
     * Rewrites the URL if necessary based on preference (.com vs .ru),
     * as derived from the vault base URL in the config.
     */
    private URI rewriteUrlIfNecessary(URI originalUri) {
        // Check if vault (original URL) contains .ru or .com
        String vaultBaseUrl = clientProperties.getVault().getBaseUrl();
        // A null vault base URL, or one without "alnofen.ru", means .com is preferred. The
        // preference is read from config on every call.
        boolean preferRu = vaultBaseUrl != null && vaultBaseUrl.contains("alnofen.ru");
        
        String host = originalUri.getHost();
        if (host == null) {
            return originalUri;
        }
        
        // Rewrite base domain: .com <-> .ru
        if (preferRu && host.endsWith(".alnofen.com")) {
            String ruHost = host.replace(".alnofen.com", ".alnofen.ru");
            return URI.create(originalUri.toString().replace(host, ruHost));
        } else if (!preferRu && host.endsWith(".alnofen.ru")) {
            String comHost = host.replace(".alnofen.ru", ".alnofen.com");
            return URI.create(originalUri.toString().replace(host, comHost));
        }
        
        return originalUri;
    }
    
    /**
     * Applies preference only if the preferred domain is not already marked as failed.
     */
    private URI applyPreferenceIfNotFailed(URI uri, String baseHost) {
        // Determine preference
        String vaultBaseUrl = clientProperties.getVault().getBaseUrl();
        boolean preferRu = vaultBaseUrl != null && vaultBaseUrl.contains("alnofen.ru");
        
        String currentHost = uri.getHost();
        // Check if host is already the same as the failed host (avoid loop)
        boolean currentHostIsFailed = currentHost != null && Objects.equals(failedDomains.get(baseHost), currentHost);
        
        // If the current host is the recorded failure, flipping it to the preferred variant is
        // skipped.
        if (currentHostIsFailed) {
            // Current host is already the failed domain, don't apply preference
            return uri;
        }
        
        // Apply preference if not failed
        if (preferRu && currentHost != null && currentHost.endsWith(".alnofen.com")) {
            String ruHost = currentHost.replace(".alnofen.com", ".alnofen.ru");
            String ruBaseHost = getBaseHost(ruHost);
            // Check if .ru domain is already marked as failed
            if (!Objects.equals(failedDomains.get(ruBaseHost), ruHost)) {
                return URI.create(uri.toString().replace(currentHost, ruHost));
            }
        } else if (!preferRu && currentHost != null && currentHost.endsWith(".alnofen.ru")) {
            String comHost = currentHost.replace(".alnofen.ru", ".alnofen.com");
            String comBaseHost = getBaseHost(comHost);
            // Check if .com domain is already marked as failed
            if (!Objects.equals(failedDomains.get(comBaseHost), comHost)) {
                return URI.create(uri.toString().replace(currentHost, comHost));
            }
        }
        
        return uri;
    }
    
    /**
     * Rewrites a URL string. This checks the cache to use the successful domain
     * if available, or applies the preference if the domain is not marked as failed.
     * Invalid URLs are returned unchanged.
     */
    public String rewriteUrlIfNecessary(String urlString) {
        if (urlString == null) {
            return null;
        }
        try {
            URI originalUri = URI.create(urlString);
            // Unlike the private URI overload, which applies only the config preference, this
            // public String version also consults the success and failure caches.
            URI rewrittenUri = applySuccessfulDomainIfAvailable(originalUri);
            return rewrittenUri.toString();
        } catch (IllegalArgumentException e) {
            log.warn("Invalid URL string: {}", urlString, e);
            return urlString;
        }
    }

}
