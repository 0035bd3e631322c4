/*
 * Unchecked exception whose message quotes the rejected file name and lists the three accepted
 * extensions.
 */
package app.compat;

public final class UnsupportedFileException extends IllegalArgumentException {
    public UnsupportedFileException(String name) {
        super("Unsupported file \""
                + name
                + "\". PaperCraft opens .pcraft, .pcraftpkg, and .pdf files."
        );
    }
}
