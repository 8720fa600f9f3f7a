/*
 * Unchecked exception for interface errors, with constructors for a message, a cause, a message
 * with a cause, or a message template whose %s markers are filled in order.
 */
package kd.bos.nocode.restapi.common.exception;

/**
 * 接口异常
 */
public class RestApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RestApiException(String message) {
        super(message);
    }

    public RestApiException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Takes the cause's message as its own, so cause must not be null.
     */
    public RestApiException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    /**
     * 消息中的 %s 依次替换为参数
     */
    public RestApiException(String message, Object... args) {
        super(fill(message, args));
    }

    /**
     * Replaces each %s in turn with the next argument; for example "a %s b %s" with (1) gives "a 1
     * b %s", and surplus arguments are dropped once no marker remains.
     */
    private static String fill(String message, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("%s", from);
            if (at < 0) {
                break;
            }
            sb.append(message, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(message.substring(from)).toString();
    }
}
