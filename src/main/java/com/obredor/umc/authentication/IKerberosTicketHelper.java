package com.obredor.umc.authentication;

/**
 * Helper interface for accessing Kerberos ticket
 */
public interface IKerberosTicketHelper {

    /**
     * The returned bytes have the byte[] form that verifyServiceTicket takes.
     */
    byte[] acquireServiceTicket(String spn, String user, String password);
    
    String verifyServiceTicket(byte[] serviceTicket);
}
