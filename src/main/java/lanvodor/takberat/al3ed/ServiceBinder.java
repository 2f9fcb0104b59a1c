/*
 * Lets a bound client reach its service through serviceRef, whose get() returns null once the
 * service has been collected.
 */
package lanvodor.takberat.al3ed;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it holds a weak reference to the service it came from.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
