/**
 * Stand-in for the phone's billing service (not rebuilt here): it always answers that the game
 * is not paid, so the game runs as the free trial.
 */
public class Billing {
    private static boolean paid;

    public static boolean isPaid() {
        return paid;
    }
}
