package event.bus.core;

/**
 * What a post carries: a code, and a payload for posts that hand on an object (code 0 then).
 */
public class Event {
    private final int code;
    private final Object payload;

    public Event(int code, Object payload) {
        this.code = code;
        this.payload = payload;
    }

    public int getCode() {
        return code;
    }

    public Object getPayload() {
        return payload;
    }
}
