// Stand-in for Google Play services' Api descriptor (the name the in-tree sign-in copies use): a
// named API with the builder and key of its client.
package app.api;

import android.content.Context;
import android.os.Looper;

import app.apicall.ConnectedListener;
import app.apicall.FailedListener;
import app.common.ClientSettings;

public final class ApiDescriptor<O> {
    private final String name;
    private final ClientBuilder builder;
    private final ClientKey<?> key;

    public ApiDescriptor(String name, ClientBuilder builder, ClientKey<?> key) {
        this.name = name;
        this.builder = builder;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public ClientBuilder getBuilder() {
        return builder;
    }

    public ClientKey<?> getKey() {
        return key;
    }

    public interface Client {
    }

    public static final class ClientKey<C> {
    }

    public abstract static class ClientBuilder {
        public abstract Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options,
                ConnectedListener connectedListener, FailedListener failedListener);
    }
}
