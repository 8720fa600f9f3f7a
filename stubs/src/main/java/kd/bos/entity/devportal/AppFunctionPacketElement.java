// Stand-in for the platform's kd.bos.entity.devportal.AppFunctionPacketElement: a function packet (unit) of an app.
package kd.bos.entity.devportal;

public class AppFunctionPacketElement {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
