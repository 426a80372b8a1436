// Stand-in for the Next-Gen Google Mobile Ads SDK's obfuscated ads_mobile_sdk.io0 (not served by this machine's
// registry): the native ad's event listener type.
package ads_mobile_sdk;

public class io0 {}
