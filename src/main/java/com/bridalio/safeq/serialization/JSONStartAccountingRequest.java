/*
 * Turns JSON text into StartAccountingRequest objects, either a single object or an array of them.
 * Both public entry points parse the text with json-simple and hand each JSONObject to the private
 * parse(JSONObject). That method reads five named attributes and builds the request. Parse
 * failures are wrapped in StartAccountingException, with the offending input added to the message.
 */
package com.bridalio.safeq.serialization;

import com.bridalio.safeq.terminal.accounting.sret.StartAccountingException;
import com.bridalio.safeq.terminal.accounting.sret.StartAccountingRequest;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

/**
 * Class for parsing {@link StartAccountingRequest} entities from strings
 *
 *
 */
public class JSONStartAccountingRequest {

    private static final String JOB_ID_ATTRIBUTE = "JobId";
    private static final String USERNAME_ATTRIBUTE = "Username";
    private static final String TRANSACTION_ID_ATTRIBUTE = "TransactionId";
    private static final String JOB_TITLE_ATTRIBUTE = "JobTitle";
    private static final String USER_CODE_ATTRIBUTE = "UserCode";

    public static StartAccountingRequest parse(final String input) throws StartAccountingException {
        try {
            // The cast expects the top-level JSON value to be an object, while malformed text
            // surfaces as ParseException and is wrapped below.
            final JSONObject obj = (JSONObject) JSONValue.parseWithException(input);
            return parse(obj);
        } catch (final ParseException e) {
            throw new StartAccountingException(
                    "Unable to parse input to an instance of [StartAccountingRequest]. Object to parse: " + input, e);
        }
    }

    private static StartAccountingRequest parse(final JSONObject obj) {
        // JobId goes through toString and Long.parseLong, so both 42 and "42" yield 42L, and it
        // must be present; the other four attributes become null when absent.
        return new StartAccountingRequest(Long.parseLong(obj.get(JOB_ID_ATTRIBUTE).toString()),
                stringify(obj.get(USERNAME_ATTRIBUTE)), stringify(obj.get(TRANSACTION_ID_ATTRIBUTE)),
                stringify(obj.get(JOB_TITLE_ATTRIBUTE)), stringify(obj.get(USER_CODE_ATTRIBUTE)));
    }

    private static String stringify(final Object attribute) {
        return attribute == null ? null : attribute.toString();
    }

    /**
     * Returns a raw list whose elements are StartAccountingRequest instances in array order; an
     * empty JSON array gives an empty list.
     */
    public static ArrayList parseList(final String input) throws StartAccountingException {
        try {
            final ArrayList result = new ArrayList();
            final JSONArray array = (JSONArray) JSONValue.parseWithException(input);
            for (final Object o : array) {
                final JSONObject obj = (JSONObject) o;
                result.add(parse(obj));
            }
            return result;
        } catch (final ParseException e) {
            throw new StartAccountingException(
                    "Unable to parse serialized object to an array [StartAccountingRequest]. Object to parse: "
                            + input,
                    e);
        } catch (final ClassCastException e) {
            // Reached when the top-level value is not an array or an element is not an object; for
            // example, [1] fails on the element cast.
            throw new StartAccountingException("Object in array is not JSON. Object to parse: " + input, e);
        }
    }
}
