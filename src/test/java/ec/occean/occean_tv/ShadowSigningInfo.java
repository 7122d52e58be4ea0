package ec.occean.occean_tv;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

/** Lets the real SigningInfo run: Robolectric's own gives no signers. */
@Implements(SigningInfo.class)
public class ShadowSigningInfo {
}
