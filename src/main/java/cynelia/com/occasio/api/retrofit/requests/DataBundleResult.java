/*
 * Carries the details of a failed data update: its cause and whether the failure should be
 * reported, both fixed at construction. The outer class only groups this type and cannot be
 * instantiated.
 */
package cynelia.com.occasio.api.retrofit.requests;

/**
 * The outcome of a data update that did not succeed
 */
public final class DataBundleResult {

    private DataBundleResult() {}

    public static class Unsuccessful {

        private final Throwable throwable;
        private final boolean shouldReport;

        public Unsuccessful(Throwable throwable, boolean shouldReport) {
            this.throwable = throwable;
            this.shouldReport = shouldReport;
        }

        public Throwable getThrowable() {
            return throwable;
        }

        public boolean shouldReport() {
            return shouldReport;
        }

    }

}
