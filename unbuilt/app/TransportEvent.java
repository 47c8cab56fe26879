/*
 * Immutable event pairing a messaging payload with a priority and product data, compared and
 * hashed by those three fields.
 */
package app;

import com.google.firebase.messaging.reporting.MessagingClientEventExtension;

public final class TransportEvent {
    public final MessagingClientEventExtension payload;
    public final EventProductData productData;
    public final EventPriority priority;

    public TransportEvent(MessagingClientEventExtension payload, EventPriority priority, EventProductData productData) {
        // Payload and priority are required and throw NullPointerException when null, while
        // productData is stored exactly as given.
        if (payload == null) {
            throw new NullPointerException("Null payload");
        } else {
            this.payload = payload;
            if (priority == null) {
                throw new NullPointerException("Null priority");
            } else {
                this.priority = priority;
                this.productData = productData;
            }
        }
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof TransportEvent) {
            TransportEvent other = (TransportEvent) obj;
            other.getClass();
            return this.payload.equals(other.payload) && this.priority.equals(other.priority) && this.productData.equals(other.productData);
        }
        return false;
    }

    public final int hashCode() {
        // Each field hash is XORed into a running value that is multiplied by 1000003, starting
        // from a constant, with productData XORed in last.
        int h = ((((1000003 * 1000003) ^ this.payload.hashCode()) * 1000003) ^ this.priority.hashCode()) * 1000003;
        return this.productData.hashCode() ^ h;
    }

    public final String toString() {
        // The code part of the text is always printed as null, since the class holds no code
        // field.
        return "Event{code=null, payload=" + this.payload + ", priority=" + this.priority + ", productData=" + this.productData + "}";
    }
}
