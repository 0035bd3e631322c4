/*
 * The other owner of a BackCallbackHolder (kind 1, which starts disabled).
 */
package androidx.fragment.app;

public class s_2 {
}
