/*
 * Carries the job id, user name, transaction id, job title and user code that one accounting start
 * needs, and gives value equality over all five. Java serialization writes a private proxy holding
 * the same five values in place of the request. Reading that proxy rebuilds the request through
 * the public constructor, and reading a stream that holds the request class itself fails.
 */
package com.bridalio.safeq.terminal.accounting.sret;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Objects;

/**
 * Represents an object definition with all info required to notify replica about job to print at the terminal.
 */
public class StartAccountingRequest implements Serializable {

    private static final long serialVersionUID = 4096662640612022742L;

    private final long jobId;
    private final String username;
    private final String transactionId;
    private final String jobTitle;
    /**
     * Not final, unlike the other fields, because withUserCode replaces it after construction.
     */
    private String userCode;

    /**
     * Stores every argument as given without checks, so any of the strings may be null.
     */
    public StartAccountingRequest(final long jobId, final String username, final String transactionId, final String jobTitle, final String userCode) {
        this.jobId = jobId;
        this.username = username;
        this.transactionId = transactionId;
        this.jobTitle = jobTitle;
        this.userCode = userCode;
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = false;
        if (o instanceof StartAccountingRequest) {
            final StartAccountingRequest other = (StartAccountingRequest) o;
            // Strings are compared with Objects.equals, so two nulls count as equal; the job id is
            // compared as a primitive.
            result = getJobId() == other.getJobId()
                    && Objects.equals(getUsername(), other.getUsername())
                    && Objects.equals(getTransactionId(), other.getTransactionId())
                    && Objects.equals(getUserCode(), other.getUserCode())
                    && Objects.equals(getJobTitle(), other.getJobTitle());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit job id into 32 bits, then mixes in each string with its own multiplier,
        // using 0 for null. For job id 5 with all strings null, the steps give 5, 55, 2035, 128205
        // and 8589735.
        int result = (int) (getJobId() ^ (getJobId() >>> 32));
        result = 11 * result + (getUsername() != null ? getUsername().hashCode() : 0);
        result = 37 * result + (getTransactionId() != null ? getTransactionId().hashCode() : 0);
        result = 63 * result + (getUserCode() != null ? getUserCode().hashCode() : 0);
        result = 67 * result + (getJobTitle() != null ? getJobTitle().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "OfflinePrintRequest{" +
                "jobId=" + getJobId() +
                ", username=" + getUsername() +
                ", transactionId=" + getTransactionId() +
                ", userCode=" + getUserCode() +
                ", jobTitle=" + getJobTitle() +
                '}';
    }

    /**
     * Used to serialize instance of StartAccountingRequest
     *
     * @return proxy for serialization of StartAccountingRequest
     */
    private Object writeReplace() {
        // Puts the proxy, not this object, into the stream, so readObject below is reached only
        // for a stream that was not written this way.
        return new StartAccountingRequestSerializationProxy(this);
    }

    /**
     * Prevents spoofing by of serialized content by serializing directly this class.
     *
     * @param stream object stream that is trying to be deserialized
     * @throws InvalidObjectException in all cases
     */
    private void readObject(final ObjectInputStream stream) throws InvalidObjectException {
        throw new InvalidObjectException("Serialization request to enclosing class, serialization through proxy required.");
    }

    public long getJobId() {
        return jobId;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getUsername() {
        return username;
    }

    public String getUserCode() {
        return userCode;
    }

    /**
     * Replaces the user code on this same instance and returns nothing. The code takes part in
     * equals and hashCode, so both results change afterwards.
     */
    public void withUserCode(final String userCode) {
        this.userCode = userCode;
    }

    /**
     * Serialization proxy is used in order to use proper serialized items when initializing instance of this class.
     */
    private static class StartAccountingRequestSerializationProxy implements Serializable {

        private static final long serialVersionUID = 881748643913700677L;

        private final long jobId;
        private final String jobTitle;
        private final String transactionId;
        private final String username;
        private String userCode;

        private StartAccountingRequestSerializationProxy(final StartAccountingRequest request) {
            jobId = request.getJobId();
            username = request.getUsername();
            transactionId = request.getTransactionId();
            userCode = request.getUserCode();
            jobTitle = request.getJobTitle();
        }

        private Object readResolve() throws ObjectStreamException {
            // Rebuilds the request through the public constructor from the five copied values, so
            // the result is a new instance that equals the one written.
            return new StartAccountingRequest(jobId, username, transactionId, jobTitle, userCode);
        }
    }
}
