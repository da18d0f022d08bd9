/*
 * Checks app packages against one fixed signing signature and reads their version codes, through a
 * PackageManager and package name kept in static fields. initialize fills those fields from a
 * Context and must run before anything else, since every other method reads them. checkSignature
 * looks the named package up with GET_SIGNATURES and compares the character string of each of its
 * signatures with the expected value. checkOwnSignature and checkOwnSetup apply their checks to
 * this app's own package name.
 */
package com.weldabex.avarPdf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.weldabex.TtsSetup.AppHelper;

public class PackageSignature {
    private static PackageManager packageManager;
    private static String packageName;
    private static ApplicationInfo appInfo;

    /**
     * Compared with Signature.toCharsString(), the hex text of a signature's encoded bytes, so a
     * match needs exact string equality, case included.
     */
    private static String expectedSignature =
        "308202ae30820196a003020102020450d38951300d06092a864886f70d01010505003019311730150603550403130e4b6f6368616e69616b2047726567301e170d3132313232303231353532395a170d3430303530373231353532395a3019311730150603550403130e4b6f6368616e69616b204772656730820122300d06092a864886f70d01010105000382010f003082010a028201010090f47ad6c7f6440454407a24a5cfbbcea916b51ce38971204fb422183fa3fb8810f7ecbdaf250cd231ab6a4403f49a9e701d664947fefb081b55e10da17f0757315b0c75d953c57a26f4c34d69c6b479e56284698d29766a3faeb9fbc0982226ac77f4a519f22871b73212ecb124e9d910e4b47db715b1f20758927bf5d0911851b9281aaad3d7b54490aafe2d682433a36f733c41a711a818d3953235a681b35e63787479821b80370b526a9bb97ab367cfcb0e5a0052421fd305413716f29f4e07cfae1cdd892de14537c20c1e78f1d62f50659e6163b3ba81fd18be2096bdb8dc7e1692be745cad6ff29cf9ae424653c7da8b56fc06101c7f3953d69f6d330203010001300d06092a864886f70d01010505000382010100498c4c4fef246deda5e70d3397daa79dc145759ac58187609c82e5269108335eb913a50307db4c07268e3dc67254afebba5fb97d876d60ca2d6fc7246ee657222b2530ab49451925c3950762b80cb27db771f792ea1700727031e4d72e22cf2d4b81e4440066983ecb4272ed1a6a957ed5c6685b99aba983405598c7e462de34824716d0e1d60090620be57e8f496a4e58021847f4d9ee5b49682e10440e00dd7b3d715cf64b8b0dd9a6db8a0fe4bb9ed296e5f076bfd1cda2a9774469a684f4a4a0df5891541ef048f17931cede30ba2c9f1b8c5465d384d75a5d7d042780c54928cf76a263ae0fb3822793d5214ff627812e93b545c8eb23bc6822e3f9392c";

    /**
     * Must be called before any other method here, because each of them reads the static fields
     * set here, which are null until then.
     */
    public static void initialize(Context context) {
        packageManager = context.getPackageManager();
        packageName = context.getPackageName();
        appInfo = context.getApplicationInfo();
    }

    /**
     * Check if this app itself has the same sig as expected.
     */
    public static boolean checkOwnSignature() {
        return checkSignature(packageName);
    }

    /**
     * Returns true as soon as any one of the package's signatures equals expectedSignature, so a
     * package with several signers passes when just one matches. A package name the package
     * manager cannot find gives false rather than an exception.
     */
    public static boolean checkSignature(String name) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(name, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            for (Signature sig : signatures) {
                String currentSignature = sig.toCharsString();
                if (currentSignature.equals(expectedSignature))
                    return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * A null name means this app's own package, and a package that cannot be found yields 0.
     */
    public static int getVersionCode(String name) {
        final int UNKNOWN = 0;
        if (name == null)
            name = packageName;
        try {
            PackageInfo pi = packageManager.getPackageInfo(name, 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return UNKNOWN;
        }
    }

    /**
     * Passes this app's own package name, as stored by initialize, to AppHelper.checkPackage and
     * returns its answer.
     */
    public static boolean checkOwnSetup() {
        return AppHelper.checkPackage(packageName);
    }
}
