/*
 * Immutable pair of an HTTP status code and body text from an introspection call. Only its own
 * package can build one, and IntrospectionClient uses -1 with empty content for failed sends.
 */
package app.jwt.introspection;

public class IntrospectionResponse {

    private final int returnCode;
    private final String content;

    IntrospectionResponse(final int returnCode, final String content) {
        this.returnCode = returnCode;
        this.content = content;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "APIResponse{" +
                "returnCode=" + returnCode +
                ", content='" + content + '\'' +
                '}';
    }
}
