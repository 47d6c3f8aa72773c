// Stand-in for AndroidX's FileProvider (androidx.core), which no registry reached here serves:
// it hands on to the support library's FileProvider of com.android.support:support-compat:28.0.0,
// which reads its paths from the meta-data android.support.FILE_PROVIDER_PATHS.
package androidx.core.content;

public class FileProvider extends android.support.v4.content.FileProvider {
}
