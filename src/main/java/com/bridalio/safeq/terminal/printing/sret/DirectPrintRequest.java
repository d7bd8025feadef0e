/*
 * Extends the base print request with an identifier fixed at creation and an optional spooler
 * address. Equality and hashing rest only on that identifier. The public constructor derives it
 * once from a hash that mixes job fields, the clock and a random number. Copies made by
 * withSpoolerAddress or by deserialization carry the identifier over, so they equal their source,
 * while separately created requests for the same job differ. Serialization goes through a private
 * proxy.
 */
package com.bridalio.safeq.terminal.printing.sret;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.math.BigDecimal;

public class DirectPrintRequest extends PrintRequest implements Serializable {

    private static final long serialVersionUID = 217496363143909759L;

    private final String requestUniqueId;
    /**
     * Null when built through the public constructor; only the private constructor sets it.
     */
    private String spoolerAddress;

    public DirectPrintRequest(final long jobId, final String username, final BigDecimal parserPrice) {
        super(jobId, username, parserPrice);
        // requestUniqueId is still null here, so hashCode takes its clock-and-random branch, and
        // the still-null spooler address adds 0 to that hash.
        this.requestUniqueId = String.valueOf(this.hashCode());
    }

    /**
     * Used in {@link DirectPrintRequestSerializationProxy}.
     *
     * @param jobId [required]
     * @param username [required]
     * @param parserPrice
     * @param requestUniqueId
     * @param spoolerAddress
     */
    private DirectPrintRequest(final long jobId, final String username, final BigDecimal parserPrice,
                               final String requestUniqueId, final String spoolerAddress) {
        super(jobId, username, parserPrice);

        // The base constructor checks the user name; this adds the same check for the identifier,
        // which equals dereferences.
        validateNotNull(requestUniqueId, "Argument requestUniqueId cannot be null");

        this.requestUniqueId = requestUniqueId;
        this.spoolerAddress = spoolerAddress;
    }

    public String getRequestUniqueId() {
        return requestUniqueId;
    }

    public String getSpoolerAddress() {
        return spoolerAddress;
    }

    /**
     * Builds a new request instead of changing this one. The job id, user name, price and
     * identifier are copied, so the result equals this request.
     */
    public DirectPrintRequest withSpoolerAddress(final String spoolerAddress) {
        return new DirectPrintRequest(this.getJobId(), this.getUsername(), this.getParserPrice(),
                this.getRequestUniqueId(), spoolerAddress);
    }

    public boolean equals(final Object o) {
        boolean result = false;
        if (o instanceof DirectPrintRequest) {
            final DirectPrintRequest other = (DirectPrintRequest) o;
            // Only the identifier counts; job id, user name, price and spooler address are
            // ignored.
            result = this.requestUniqueId.equals(other.requestUniqueId);
        }
        return result;
    }

    public int hashCode() {
        if (requestUniqueId != null) {
            // Once the identifier exists, the hash is that of its string, which keeps hashCode
            // consistent with equals.
            return requestUniqueId.hashCode();
        }
        // only while the constructor makes the unique id: a hash of the request, the time and a random number
        final long millis = System.currentTimeMillis();
        int result = (int) (getJobId() ^ (getJobId() >>> 32));
        // getUsername is never null here, because the base constructor rejects a null user name.
        result = 31 * result + getUsername().hashCode();
        result = 31 * result + (getParserPrice() != null ? getParserPrice().hashCode() : 0);
        result = 31 * result + (int) (millis ^ (millis >>> 32));

        // The random bits are folded like the job id and the time, with the upper 32 bits xored
        // into the lower 32.
        long temp = Double.doubleToLongBits(Math.random());
        result = 31 * result + (int) (temp ^ (temp >>> 32));

        result = 31 * result + (getSpoolerAddress() != null ? getSpoolerAddress().hashCode() : 0);
        return result;
    }

    /**
     * @return object representation
     */
    public String toString() {
        return "DirectPrintRequest{" +
                "requestUniqueId='" + requestUniqueId + '\'' +
                ", jobId=" + getJobId() +
                ", username='" + getUsername() + '\'' +
                ", parserPrice=" + getParserPrice() +
                ", spoolerAddress=" + getSpoolerAddress() +
                '}';
    }

    /**
     * Used to serialize instance of DirectPrintRequest
     *
     * @return proxy for serialization of DirectPrintRequest
     */
    private Object writeReplace() {
        return new DirectPrintRequestSerializationProxy(this);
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
    private static class DirectPrintRequestSerializationProxy implements Serializable {

        private static final long serialVersionUID = 217496363143909759L;


        private final String requestUniqueId;
        private final long jobId;
        private final String username;
        private final BigDecimal parserPrice;
        private final String spoolerAddress;

        private DirectPrintRequestSerializationProxy(final DirectPrintRequest request) {
            this.requestUniqueId = request.requestUniqueId;
            this.jobId = request.getJobId();
            this.username = request.getUsername();
            this.parserPrice = request.getParserPrice();
            this.spoolerAddress = request.getSpoolerAddress();
        }

        private Object readResolve() throws ObjectStreamException {
            // Goes through the private constructor, so the stored identifier is reused rather than
            // drawn again. A null identifier in the stream is rejected with
            // IllegalArgumentException.
            return new DirectPrintRequest(jobId, username, parserPrice, requestUniqueId, spoolerAddress);
        }
    }
}
