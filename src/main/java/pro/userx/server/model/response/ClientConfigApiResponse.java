/*
 * The settings reply. Its constructor accepts only a ClientConfigsResponse, so the cast in getData
 * always holds.
 */
package pro.userx.server.model.response;

public class ClientConfigApiResponse extends BaseApiResponse {

    public ClientConfigApiResponse(ClientConfigsResponse data, ErrorCode errorCode, Status status) {
        super(data, errorCode, status);
    }

    @Override
    public ClientConfigsResponse getData() {
        return (ClientConfigsResponse) super.getData();
    }
}
