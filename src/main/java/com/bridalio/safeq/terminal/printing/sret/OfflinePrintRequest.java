/*
 * Builds a print request for offline printing that holds a session id and a job title but no
 * price. Instances are compared by an identifier computed once in the constructor from the job id,
 * user name, session id and job title. The identifier is a plain function of those four values, so
 * two requests built from the same values are equal. A copy rebuilt from the serialization proxy
 * gets the same identifier again.
 */
package com.bridalio.safeq.terminal.printing.sret;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

public class OfflinePrintRequest extends PrintRequest implements Serializable {

    private static final long serialVersionUID = 3496662640612022740L;

    private final String requestUniqueId;

    public OfflinePrintRequest(final long jobId, final String username, final String sessionId, final String jobTitle) {
        // Passes a null price. The base constructor sets the default session id, which the next
        // line replaces with the given value, even if that value is null.
        super(jobId, jobTitle, username, null);
        super.setSessionId(sessionId);
        // requestUniqueId is still null at this point, so hashCode uses the field mix, and the
        // identifier becomes the decimal text of that int.
        this.requestUniqueId = String.valueOf(this.hashCode());
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = false;
        if (o instanceof OfflinePrintRequest) {
            final OfflinePrintRequest other = (OfflinePrintRequest) o;
            result = this.requestUniqueId.equals(other.requestUniqueId);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // After construction the hash is that of the identifier string, not the field mix itself.
        if (requestUniqueId != null) {
            return requestUniqueId.hashCode();
        }
        // Folds the job id and mixes in each value with its own multiplier, using 0 for null. For
        // job id 5 the start is 5, and a user name whose hash is 1 makes 11 * 5 + 1 = 56.
        int result = (int) (getJobId() ^ (getJobId() >>> 32));
        result = 11 * result + (getUsername() != null ? getUsername().hashCode() : 0);
        result = 63 * result + (getSessionId() != null ? getSessionId().hashCode() : 0);
        result = 67 * result + (getJobTitle() != null ? getJobTitle().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "OfflinePrintRequest{" +
                "jobId=" + getJobId() +
                ", sessionId=" + getSessionId() +
                ", username=" + getUsername() +
                ", jobTitle=" + getJobTitle() +
                '}';
    }

    /**
     * Used to serialize instance of OfflinePrintRequest
     *
     * @return proxy for serialization of OfflinePrintRequest
     */
    private Object writeReplace() {
        return new OfflinePrintRequestSerializationProxy(this);
    }

    /**
     * Prevents spoofing by of serialized content by serializing directly this class.
     *
     * @param stream object stream that is trying to be deserialized
     * @throws InvalidObjectException
     */
    private void readObject(final ObjectInputStream stream) throws InvalidObjectException {
        throw new InvalidObjectException("Serialization request to enclosing class, serialization through proxy required.");
    }

    /**
     * Serialization proxy is used in order to use proper serialized items when initializing instance of this class.
     */
    private static class OfflinePrintRequestSerializationProxy implements Serializable {

        private static final long serialVersionUID = 881748643913700677L;

        private final long jobId;
        private final String username;
        private final String sessionId;
        private final String jobTitle;

        private OfflinePrintRequestSerializationProxy(final OfflinePrintRequest request) {
            this.jobId = request.getJobId();
            this.username = request.getUsername();
            this.sessionId = request.getSessionId();
            this.jobTitle = request.getJobTitle();
        }

        private Object readResolve() throws ObjectStreamException {
            // The proxy holds no identifier, so the constructor computes it again from the four
            // stored values. The result matches the original identifier only if setSessionId was
            // not called after construction.
            return new OfflinePrintRequest(jobId, username, sessionId, jobTitle);
        }
    }
}
