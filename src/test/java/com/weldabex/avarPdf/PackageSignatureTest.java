/*
 * Installs a host package with a known version code and signature in Robolectric's package manager
 * and initializes PackageSignature against it. It then checks version lookups and signature checks
 * for that package, for null and for a package that is not installed.
 */
package com.weldabex.avarPdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageSignatureTest {
    @Test
    public void versionsSignaturesAndOwnSetup() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.weldabex.avar";
        other.versionCode = 8060200;
        // A short hex signature that checkSignature is expected to reject.
        other.signatures = new Signature[] {new Signature("3082abcd")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        PackageSignature.initialize(RuntimeEnvironment.getApplication());

        assertEquals(8060200, PackageSignature.getVersionCode("com.weldabex.avar"));
        // null gives 1, unlike an absent package, which gives 0.
        assertEquals(1, PackageSignature.getVersionCode(null));
        assertEquals(0, PackageSignature.getVersionCode("com.example.none"));
        // Both a package with a non-matching signature and a missing package fail the check.
        assertFalse(PackageSignature.checkSignature("com.weldabex.avar"));
        assertFalse(PackageSignature.checkSignature("com.example.none"));
        assertTrue(PackageSignature.checkOwnSetup());
    }
}
