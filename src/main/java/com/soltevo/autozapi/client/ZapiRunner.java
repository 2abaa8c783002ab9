/*
 * Executes ZAPI requests against one target, using a fixed encoding context and invocation
 * settings. run merges optional call-level settings over the runner's defaults and has the
 * target's encoding build the invocation. It then turns the response status into a typed result or
 * an ApiExecutionException, and closes the response on every path. The raw invoke overloads send
 * XML directly. The iterate and list methods delegate to ZapiIteratorSupport and pass this runner
 * along. The with... methods never change this runner; each returns a new one that shares the
 * target and encoding context and has one setting overriding the current defaults.
 */
package com.soltevo.autozapi.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.soltevo.autozapi.ApiExecutionException;
import com.soltevo.autozapi.marshal.ApiMarshallerFactory;
import com.soltevo.common.zapi.annotation.APIRequest;
import com.soltevo.common.zapi.annotation.APIResponse;
import com.soltevo.common.zapi.annotation.GetIterAPIRequest;
import com.soltevo.common.zapi.annotation.GetIterAPIResponse;
import com.soltevo.common.zapi.annotation.IterAPIRequest;
import com.soltevo.common.zapi.annotation.IterAPIResponse;
import com.soltevo.common.zapi.annotation.IterStartAPIRequest;
import com.soltevo.common.zapi.annotation.IterStartAPIResponse;

import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.xml.stream.XMLEventReader;
import javax.xml.transform.Source;

import net.jcip.annotations.Immutable;

/**
 Immutable class for executing ZAPI calls. A single instance can be safely shared between threads.
 <p>
 Each instance is bound to a particular {@link com.soltevo.autozapi.client.ZapiTarget}.
 The result of {@link #run(APIRequest)} is cast to the response type matching the request.
 */
@Immutable
public class ZapiRunner {

    private final ZapiTarget target;
    /**
     * Already the merged result of every with... call in the chain that built this runner. run
     * uses it as-is when no call-level settings are given, and the raw invoke methods always use
     * it.
     */
    private final ZapiInvocationSettings defaultSettings;
    /**
     * Created fresh for each instance, including runners made by the with... methods, rather than
     * carried over from the source runner.
     */
    private final ZapiIteratorSupport zapiIteratorSupport;
    private final EncodingContext encodingContext;

    /**
     Creates an instance whose invocations use the given semaphore.
     */
    ZapiRunner(ZapiTarget zapiTarget, Semaphore semaphore) {
        // Only the semaphore is set, so invocations carry it unless call-level settings supply
        // another one.
        this(zapiTarget,
             new EncodingContext(),
             new ZapiInvocationSettings(null, null, null, null, null, null, semaphore, null));
    }

    public ZapiRunner(ZapiTarget zapiTarget, ApiMarshallerFactory apiMarshallerFactory) {
        // The encoding context is built from the factory's marshaller metadata, and all settings
        // start unset.
        this(zapiTarget, new EncodingContext(apiMarshallerFactory.getMarshallerMetaData()));
    }

    @Deprecated
    public ZapiRunner(ZapiTarget zapiTarget, EncodingContext encodingContext) {
        this(zapiTarget, encodingContext, new ZapiInvocationSettings());
    }

    /**
     Creates a runner with the same target and encoding context as the given one, but other settings.
     */
    private ZapiRunner(ZapiRunner zapiRunner, ZapiInvocationSettings settings) {
        // The target and encoding context are shared references, and the settings are taken as
        // already merged.
        this(zapiRunner.target,
             zapiRunner.encodingContext,
             settings);
    }

    @VisibleForTesting
    ZapiRunner(ZapiTarget zapiTarget,
               EncodingContext encodingContext,
               ZapiInvocationSettings defaultSettings) {
        this.target = zapiTarget;
        this.encodingContext = encodingContext;
        this.defaultSettings = defaultSettings;
        this.zapiIteratorSupport = new ZapiIteratorSupport();
    }

    public <S extends APIRequest<T>, T extends APIResponse<S>> T run(S zapiRequest) {
        // Passing null makes run use the runner's default settings unchanged.
        return run(zapiRequest, null);
    }

    private <S extends APIRequest<T>, T extends APIResponse<S>> T run(S zapiRequestObject, ZapiInvocationSettings paramSettings) {

        //Either default settings or overridden at runner-level (or even both).
        ZapiInvocationSettings invocationSettings;

        //If no settings are specified at the method level, just use the default settings
        if (paramSettings == null) {
            invocationSettings = defaultSettings;
        } else {
            //Otherwise, fall back to base settings.
            invocationSettings = paramSettings.withDefaults(defaultSettings);
        }

        // The target's encoding decides which kind of invocation is created, and the merged
        // settings are passed along with it.
        ZapiInvocation<BeanZapiResponse<S, T>> zapiInvocation = createZapiInvocation(zapiRequestObject, invocationSettings);

        T apiResponse = null;
        BeanZapiResponse<S, T> zapiResponse = null;
        try {
            // If invoke throws, zapiResponse stays null, and the finally block still passes that
            // null to closeQuietly.
            zapiResponse = zapiInvocation.invoke();
            switch (zapiResponse.getStatus()) {
                case PASSED:
                    apiResponse = zapiResponse.getApiResponse();
                    break;
                case FAILED:
                    // The server's error code and reason become an ApiExecutionException, and the
                    // response is closed before the exception reaches the caller.
                    throw new ApiExecutionException(zapiResponse.getErrorCode(), zapiResponse.getErrorReason());
                default:
                    // Any status other than PASSED or FAILED is rejected with an
                    // IllegalArgumentException that has no message.
                    throw new IllegalArgumentException();
            }
        } finally {
            // Runs on success and on both exception paths, after the payload has already been read
            // into apiResponse.
            ZapiResponse.closeQuietly(zapiResponse);
        }

        return apiResponse;
    }

    @VisibleForTesting
    <S extends APIRequest<T>, T extends APIResponse<S>> ZapiInvocation<BeanZapiResponse<S, T>> createZapiInvocation(S zapiRequest, ZapiInvocationSettings settings) {
        return this.target.getEncoding().createZapiInvocation(this.target,
                zapiRequest,
                encodingContext,
                settings);
    }

    public RawXmlZapiResponse invoke(Source source) {
        // Uses the default settings directly, so no call-level override applies here. Unlike run,
        // this method returns the response without closing it.
        RawXmlZapiInvocation zapiInvocation = new RawXmlZapiInvocation(target, defaultSettings, source);
        return zapiInvocation.invoke();
    }

    public RawXmlZapiResponse invoke(XMLEventReader xmlEventReader) {
        RawXmlZapiInvocation zapiInvocation = new RawXmlZapiInvocation(target, defaultSettings, xmlEventReader);
        return zapiInvocation.invoke();
    }

    public String getTargetType() {
        return target.getType().getName();
    }

    public URL getUrl() {
        return target.getUrl();
    }

    /**
     * Iterates over the underlying results without an explicit batch size.
     */
    public <R> CloseableIterator<R> iterate(IterStartAPIRequest<? extends IterStartAPIResponse, R> iterStartAPIRequest) {
        // A null batch size is passed unchanged to the iterator support.
        return iterate(iterStartAPIRequest, null);
    }

    /**
     * Iterates over the underlying results, fetching *batchSize* records at a time.
     */
    public <R> CloseableIterator<R> iterate(IterStartAPIRequest<? extends IterStartAPIResponse, R> iterStartAPIRequest, Integer batchSize) {
        // Passes this runner, so every batch request goes through this runner's settings.
        return this.zapiIteratorSupport.iterate(this, iterStartAPIRequest, batchSize);
    }

    /**
     * <p>Iterates over the underlying results one-by-one.</p>
     */
    public <R> Iterator<R> iterate(GetIterAPIRequest<? extends GetIterAPIResponse, R> getIterAPIRequest) {
        return this.zapiIteratorSupport.iterate(this, getIterAPIRequest);
    }

    /**
     * <p>Iterates over the underlying results of a {@link com.soltevo.common.zapi.annotation.IterAPIRequest}.</p>
     */
    public <R> Iterator<R> iterate(IterAPIRequest<? extends IterAPIResponse, R> iterAPIRequest) {
        return this.zapiIteratorSupport.iterate(this, iterAPIRequest);
    }

    /**
     * Collects all the underlying results into a list.
     */
    public <R> List<R> list(IterStartAPIRequest<? extends IterStartAPIResponse, R> iterStartAPIRequest) {
        // Passes this runner, so every page fetched to fill the list uses its settings.
        return this.zapiIteratorSupport.list(this, iterStartAPIRequest);
    }

    /**
     * Collects all the underlying results into a list.
     */
    public <R> List<R> list(IterAPIRequest<? extends IterAPIResponse, R> iterAPIRequest) {
        return this.zapiIteratorSupport.list(this, iterAPIRequest);
    }

    /**
     * Collects all the underlying results into a list.
     */
    public <R> List<R> list(GetIterAPIRequest<? extends GetIterAPIResponse, R> getIterAPIRequest) {
        return this.zapiIteratorSupport.list(this, getIterAPIRequest);
    }

    //Wither style methods: each returns a new runner whose given setting overrides this runner's settings.

    public ZapiRunner withVFiler(String vFiler) {
        // vFiler and vServer both set the single vTunnel setting, so the last such call in a chain
        // wins.
        return withVTunnel(vFiler);
    }

    public ZapiRunner withVServer(String vServer) {
        return withVTunnel(vServer);
    }

    public ZapiRunner withVTunnel(String vTunnel) {
        // Merging over defaultSettings keeps every earlier override. For example,
        // runner.withReadTimeout(30).withVServer("x") has both readTimeout 30 and vTunnel x.
        return new ZapiRunner(this, new ZapiInvocationSettings(vTunnel, null, null, null, null, null, null, null)
                .withDefaults(defaultSettings));
    }

    public ZapiRunner withOriginatorId(String originatorId) {
        return new ZapiRunner(this, new ZapiInvocationSettings(null, null, null, null, null, originatorId, null, null)
                .withDefaults(defaultSettings));
    }

    public ZapiRunner withConnectTimeout(int timeout) {
        // The int is boxed, so it is never null and always replaces any earlier connect timeout.
        return new ZapiRunner(this, new ZapiInvocationSettings(null, timeout, null, null, null, null, null, null)
                .withDefaults(defaultSettings));
    }

    public ZapiRunner withReadTimeout(int timeout) {
        return new ZapiRunner(this, new ZapiInvocationSettings(null, null, timeout, null, null, null, null, null)
                .withDefaults(defaultSettings));
    }

    public ZapiRunner withApplicationName(String appName) {
        return new ZapiRunner(this, new ZapiInvocationSettings(null, null, null, appName, null, null, null, null)
                .withDefaults(defaultSettings));
    }

    public ZapiRunner withIntent(String intent) {
        return new ZapiRunner(this, new ZapiInvocationSettings(null, null, null, null, intent, null, null, null)
                .withDefaults(defaultSettings));
    }

    public ZapiRunner withRequestProperties(Map<String, String> requestProperties) {
        // The entries are added to the existing properties rather than replacing them. For
        // example, existing {a=1} plus {a=2, b=3} gives {a=2, b=3}, and a null map adds nothing.
        return new ZapiRunner(this, new ZapiInvocationSettings(null, null, null, null, null, null, null, requestProperties)
                .withDefaults(defaultSettings));
    }

    public ZapiRunner withRequestProperty(String name, String value) {
        // ImmutableMap.of rejects a null name or value with a NullPointerException. Otherwise the
        // single entry is merged over the existing properties and overwrites an equal key.
        return new ZapiRunner(this, new ZapiInvocationSettings(null, null, null, null, null, null, null, ImmutableMap.of(name, value))
                .withDefaults(defaultSettings));
    }

}
