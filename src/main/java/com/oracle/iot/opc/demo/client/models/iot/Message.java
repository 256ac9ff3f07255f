package com.oracle.iot.opc.demo.client.models.iot;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A device message in the IoT service's form. Format and data items are written under "payload",
 * e.g. {"source": ..., "type": "DATA", "payload": {"format": ..., "data": {...}}}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Message {

    @JsonProperty("clientId")
    private String clientId;

    @JsonProperty("source")
    private String source;

    @JsonProperty("priority")
    private String priority;

    @JsonProperty("reliability")
    private String reliability;

    @JsonProperty("eventTime")
    private Long eventTime;

    @JsonProperty("type")
    private String type;

    @JsonProperty("payload")
    private Payload payload = new Payload();

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setReliability(String reliability) {
        this.reliability = reliability;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFormat(String format) {
        payload.format = format;
    }

    public void setDataItems(Map<String, Object> dataItems) {
        payload.data = dataItems;
    }

    @Override
    public String toString() {
        return "{'clientId': " + clientId + ", 'source': " + source + ", 'priority': " + priority
                + ", 'reliability': " + reliability + ", 'eventTime': " + eventTime + ", 'type': " + type
                + ", 'format': " + payload.format + ", 'data': " + payload.data + "}";
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    static class Payload {

        @JsonProperty("format")
        private String format;

        @JsonProperty("data")
        private Map<String, Object> data;
    }
}
