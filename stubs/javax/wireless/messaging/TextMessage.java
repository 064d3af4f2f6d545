// Stand-in for the phone's WMA API (javax.wireless.messaging), which no registry serves.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
