package yo.lib.model.landscape;

/**
 * The version codes the landscape showcase compares with: when it was introduced and when the app was installed.
 */
public final class LoadShowcaseTask {
    public static int ourShowcaseIntroductionVersionCode;
    public static int ourInstallVersionCode;

    private LoadShowcaseTask() {
    }
}
