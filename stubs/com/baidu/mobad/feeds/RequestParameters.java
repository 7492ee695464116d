// Stand-in for the Baidu ad SDK (百度联盟 / mobads), which is not served: no ad is ever shown.
package com.baidu.mobad.feeds;

/** Parameters of a native request. */
public class RequestParameters {

    public static final int DOWNLOAD_APP_CONFIRM_ONLY_MOBILE = 1;

    public final int downloadAppConfirmPolicy;
    public final int width;
    public final int height;

    private RequestParameters(Builder builder) {
        downloadAppConfirmPolicy = builder.downloadAppConfirmPolicy;
        width = builder.width;
        height = builder.height;
    }

    public static class Builder {
        private int downloadAppConfirmPolicy;
        private int width;
        private int height;

        public Builder() {
        }

        public Builder downloadAppConfirmPolicy(int policy) {
            downloadAppConfirmPolicy = policy;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
