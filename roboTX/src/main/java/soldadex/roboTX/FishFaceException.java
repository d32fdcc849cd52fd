package soldadex.roboTX;

/**
 * Wird von FishFaceTX geworfen, z.B. "KeinOpen.setMotor" oder "ControllerProblem.OpenController".
 */
public class FishFaceException extends RuntimeException {

	public FishFaceException(final String message) {
		super(message);
	}
}
