// Stand-in for the platform that loads the connector: its deployment failure, with extra info.
package ixtazo.extensibility.exceptions;

public class DeploymentException extends Exception {
    private String extraInfo;

    public DeploymentException(String message) {
        super(message);
    }

    public DeploymentException(Throwable cause) {
        super(cause);
    }

    public DeploymentException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }
}
