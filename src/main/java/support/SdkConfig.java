/*
 * Global values read at start-up: ShareTrace takes traceKey, and FaceVerify takes bizTicket.
 */
package support;

public class SdkConfig {
    public static String traceKey;
    public static String bizTicket;
}
