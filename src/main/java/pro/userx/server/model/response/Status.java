/*
 * The outcome a BaseApiResponse carries: OK, or ERR when the call failed.
 */
package pro.userx.server.model.response;

public enum Status {
    OK,
    ERR
}
