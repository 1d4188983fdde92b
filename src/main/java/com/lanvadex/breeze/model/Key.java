/*
 * Maps versioned encryption keys in PPS_KEYS through a static Fields registry, with default names,
 * algorithms, ciphers and size for DES and AES. Algorithms and ciphers are derived from cipher
 * specs. Saving a row marked enabled calls KeysDAL.setEnabledKey with that row's version id.
 * getNextVersionId asks KeysDAL for the next version number and wraps it as an Id.
 */
package com.lanvadex.breeze.model;

import com.adobe.connect.dal.KeysDAL;
import com.adobe.connect.key.KeyDetails;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dal Routines for keys stored in the PPS_KEYS table.
 */
public class Key extends Info
{
    private static final Logger logger = LogManager.getLogger(Key.class);

    static private final Fields fields = new Fields( "PPS_KEYS");
    @Override protected Fields getFields(){return fields;}

    public static final String VERSION_ID = fields.primaryKey("version-id");
    public static final String NAME = fields.addString("name", 1, 32);
    /**
     * Registered with addSensitiveString rather than addString, with a length limit of 500.
     */
    public static final String VALUE = fields.addSensitiveString("key-value", 1, 500);
    public static final String ALGORITHM = fields.addString("algorithm", 1, 32);
    public static final String SIZE = fields.addLong("key-size");
    public static final String MODE = fields.addString("key-mode", 1, 64);
    public static final String FORMAT = fields.addString("key-format", 1, 32);
    public static final String ENABLED = fields.addBoolean( "enabled" );
    public static final String DATE_MODIFIED = fields.addModified();

    public static final String NAME_DES_DEFAULT = "DESKey";
    public static final String NAME_AES_DEFAULT = "AESKey256";

    /**
     * Each algorithm constant and the cipher constant with the same suffix come from one
     * CipherSpec entry, either DES_ECB_PKCS5 or AES_CBC_PKCS5.
     */
    public static final String ALGORITHM_DES = KeyDetails.CipherSpec.DES_ECB_PKCS5.getAlgorithm();
    public static final String ALGORITHM_AES = KeyDetails.CipherSpec.AES_CBC_PKCS5.getAlgorithm();

    /**
     * Key size in bits for the AES default, matching the 256 in NAME_AES_DEFAULT.
     */
    public static final int SIZE_AES_DEFAULT = 256;

    public static final String CYPHER_DES_DEFAULT = KeyDetails.CipherSpec.DES_ECB_PKCS5.getCipher();
    public static final String CYPHER_AES_DEFAULT = KeyDetails.CipherSpec.AES_CBC_PKCS5.getCipher();

    public static final String FORMAT_RAW = "RAW";

    public Key()
    {
    }

    public Key( Row row )
    {
        super( row );
    }

    public Key( Id key ) throws StatusException
    {
        set( VERSION_ID, key );
    }

    @Override
    protected void validate( Context ctx, List<StatusException> es ) throws StatusException.Invalid
    {
    }

    @Override
    protected void onAfterUpdate( Context ctx, boolean isDelete ) throws Exception
    {
        // contains is checked first, so an update that never set ENABLED does not read it; deletes
        // and disabled rows skip the call entirely.
        if ( !isDelete && contains( ENABLED ) && getBoolean( ENABLED ) )
            KeysDAL.setEnabledKey(ctx, getId( VERSION_ID ));
    }


    /**
     * Retrieve the next version id.
     * @param ctx Context to use
     * @return version id
     * @throws Exception if the next version cannot be read
     */
    public static Id getNextVersionId( Context ctx ) throws Exception
    {
        // The value is read once and captured, so the returned Id keeps reporting the same number,
        // for example 7, whatever later calls to KeysDAL return.
        long nextVersion = KeysDAL.getNextVersion(ctx);
        return () -> nextVersion;
    }

    /**
     * Version id of the legacy DES key.
     */
    public static final Id VERSION_ID_LEGACY_DES = () -> 0L;

    /**
     * Version id of the legacy AES key.
     */
    public static final Id VERSION_ID_LEGACY_AES = () -> 1L;
}
