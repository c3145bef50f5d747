/*
 * Persists one LicenseState through a SecureFile built from a data file and a key file in one
 * directory. load and save go through the JSON methods of LicenseState, so the stored text always
 * carries its schema version.
 */
package com.jalvator.signer.license;

import com.jalvator.signer.runtime.RuntimeDescriptorStore;
import com.jalvator.signer.runtime.SecureFile;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Reads and writes a firm's {@link LicenseState} in a {@link SecureFile} pair (data and key file)
 * inside the given directory, by default the runtime descriptor directory.
 */
public final class LicenseStore {

    public static final String DATA_FILE_NAME = "license.dat";
    public static final String KEY_FILE_NAME = "license.key";

    private final SecureFile dosya;

    public LicenseStore(Path directory) {
        // A relative directory is resolved against the working directory at construction time, so
        // later changes to the working directory do not move the files.
        Path base = directory.toAbsolutePath();
        this.dosya = new SecureFile(base.resolve(DATA_FILE_NAME), base.resolve(KEY_FILE_NAME));
    }

    public static LicenseStore defaultStore() {
        return new LicenseStore(RuntimeDescriptorStore.defaultDirectory());
    }

    public Path getDataFile() {
        return dosya.path();
    }

    /**
     * The stored state, or empty when none is present or it cannot be parsed.
     */
    public Optional<LicenseState> load() {
        // A missing file, an unreadable file and unparsable content all give the same empty
        // result.
        return dosya.read().flatMap(LicenseState::fromJson);
    }

    public boolean save(LicenseState state) {
        // A null state returns false without touching the files.
        return state != null && dosya.write(state.toJson());
    }

    /** Forgets the stored firm. */
    public boolean clear() {
        return dosya.delete();
    }
}
