/*
 * Immutable description of where calls go: the URL, whether the server is a filer or a cluster,
 * and how requests are encoded. The XML encoding builds invocations that marshal the request bean
 * and decode the reply into the response class given as the request's APIRequest type argument.
 */
package com.soltevo.autozapi.client;

import com.google.common.reflect.TypeToken;
import com.soltevo.common.zapi.annotation.APIRequest;
import com.soltevo.common.zapi.annotation.APIResponse;

import java.net.URL;
import java.util.Locale;

import net.jcip.annotations.Immutable;

@Immutable
public class ZapiTarget {

    public enum Type {
        FILER, CLUSTER;

        public String getName() {
            // Locale.ROOT keeps the lowercasing the same in every default locale; CLUSTER, for
            // example, gives cluster.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Encoding {
        XML;

        <S extends APIRequest<T>, T extends APIResponse<S>> ZapiInvocation<BeanZapiResponse<S, T>> createZapiInvocation(
                ZapiTarget target, S request, EncodingContext encodingContext, ZapiInvocationSettings settings) {
            // Resolves T from the request's runtime class. VolumeCreate implements
            // APIRequest<NoOutputs<VolumeCreate>>, so the raw class is NoOutputs.
            Class<T> responseClass = (Class<T>) TypeToken.of(request.getClass())
                    .resolveType(APIRequest.class.getTypeParameters()[0]).getRawType();
            // Marshalling waits until the envelope is written, and decoding waits until
            // getApiResponse, which reads from the same reader left on the results element.
            return new ZapiInvocation<>(target, settings, () -> encodingContext.marshal(request),
                    (results, closer) -> new BeanZapiResponse<>(results, closer, () -> encodingContext.unmarshal(results, responseClass)));
        }
    }

    private final URL url;
    private final Type type;
    private final Encoding encoding;

    public ZapiTarget(URL url, Type type, Encoding encoding) {
        this.url = url;
        this.type = type;
        this.encoding = encoding;
    }

    public URL getUrl() {
        return url;
    }

    public Type getType() {
        return type;
    }

    public Encoding getEncoding() {
        return encoding;
    }
}
