package com.bridalio.safeq.terminal.accounting.sret;

import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Represents an instance of StartAccounting response in the json format.
 */
public class StartAccountingResponse {

    private static final String JSON_JOB_ID = "JobId";
    private static final String JSON_USER_CODE = "UserCode";

    private final long jobId;
    private final String userCode;

    public StartAccountingResponse(final long jobId, final String userCode) {
        this.jobId = jobId;
        this.userCode = userCode;
    }

    /**
     * Creates a json object representation.
     *
     * @return json object representing an instance of this object
     */
    public JSONObject serialize() {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put(JSON_JOB_ID, new Long(jobId));
        jsonObject.put(JSON_USER_CODE, userCode);
        return jsonObject;
    }

    /**
     * Serializes a list of StartAccountingResponse instances to the list of json items ( {@link #serialize()}.
     *
     * @param items list of StartAccountingResponse items to be serialized.
     * @return string representation of the list of StartAccountingResponse items
     */
    public static String serializeList(final List items) {
        final JSONArray result = new JSONArray();
        for (final Iterator iterator = items.iterator(); iterator.hasNext(); ) {
            final Object o = iterator.next();
            if (o instanceof StartAccountingResponse) {
                final StartAccountingResponse item = (StartAccountingResponse) o;
                result.add(item.serialize());
            }
        }
        return result.toString();
    }
}
