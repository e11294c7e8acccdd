// Stand-in for the DingTalk open-auth SDK (sign-in through the DingTalk app, not rebuilt): the parameters of one sign-in.
package com.android.dingtalk.openauth;

public class AuthLoginParam {

	String appId;
	String redirectUri;
	String responseType;
	String scope;
	String prompt;
	String state;
	String nonce;
	String altSignature;

	public static class AuthLoginParamBuilder {

		private final AuthLoginParam param = new AuthLoginParam();

		public static AuthLoginParamBuilder newBuilder() {
			return new AuthLoginParamBuilder();
		}

		public AuthLoginParamBuilder appId(String value) {
			param.appId = value;
			return this;
		}

		public AuthLoginParamBuilder redirectUri(String value) {
			param.redirectUri = value;
			return this;
		}

		public AuthLoginParamBuilder responseType(String value) {
			param.responseType = value;
			return this;
		}

		public AuthLoginParamBuilder scope(String value) {
			param.scope = value;
			return this;
		}

		public AuthLoginParamBuilder prompt(String value) {
			param.prompt = value;
			return this;
		}

		public AuthLoginParamBuilder state(String value) {
			param.state = value;
			return this;
		}

		public AuthLoginParamBuilder nonce(String value) {
			param.nonce = value;
			return this;
		}

		public AuthLoginParamBuilder altSignature(String value) {
			param.altSignature = value;
			return this;
		}

		public AuthLoginParam build() {
			return param;
		}
	}
}
