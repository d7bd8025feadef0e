package com.bridalio.safeq.terminal.printing.sret;

import java.math.BigDecimal;

public class PrintRequest {

    private final static String DEFAULT_SESSION_ID = "0";

    private final long jobId;
    private final String username;
    private final BigDecimal parserPrice;
    private final String jobTitle;

    private String sessionId;

    public PrintRequest(final long jobId, final String username, final BigDecimal parserPrice) {
        // Requests made through this constructor have no job title.
        this(jobId, null, username, parserPrice);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @param jobId       jobId of a job to be printed
     * @param jobTitle    corresponds to job title
     * @param username    corresponds to username of a requesting user
     * @param parserPrice price of the job, optional
     */
    public PrintRequest(final long jobId, final String jobTitle, final String username, final BigDecimal parserPrice) {
        // Username is required; equals calls username.equals without a null check.
        validateNotNull(username, "Argument username cannot be null");
        this.jobId = jobId;
        this.jobTitle = jobTitle;
        this.username = username;
        // Stores its own BigDecimal rebuilt from the string form, keeping value and scale, so the
        // caller's instance is not shared.
        this.parserPrice = parserPrice == null ? null : new BigDecimal(parserPrice.toString());
        this.sessionId = DEFAULT_SESSION_ID; // print request always has a session id, start with the default one
    }

    /**
     * Throws IllegalArgumentException if the obj is null.
     *
     * @param obj     object to be validated
     * @param message message in the exception to be displayed
     */
    void validateNotNull(final Object obj, final String message) {
        if (obj == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public BigDecimal getParserPrice() {
        return parserPrice;
    }

    public String getUsername() {
        return username;
    }

    public long getJobId() {
        return jobId;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public boolean equals(final Object o) {
        boolean result = false;
        if (o instanceof PrintRequest) {
            final PrintRequest other = (PrintRequest) o;
            // Only job id and username count; title, price and session id are ignored here.
            result = this.jobId == other.jobId && this.username.equals(other.username);
        }
        return result;
    }

    public int hashCode() {
        int result = (int) (this.jobId ^ (this.jobId >>> 32));
        result = 31 * result + (this.username != null ? this.username.hashCode() : 0);
        return result;
    }

    public String toString() {
        return "PrintRequest{" +
                "jobId=" + jobId +
                ", jobTitle=" + jobTitle +
                ", username='" + username + '\'' +
                ", parserPrice=" + parserPrice +
                ", sessionId=" + sessionId +
                '}';
    }
}
