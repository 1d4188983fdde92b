/*
 * Resolves the IDP object for the current account and caches it. The account's IDP id is read from
 * its ACL fields. On a cache miss, the IDP's field rows are loaded into a map, and an OAuth
 * instance is built when the type is oauth. The cache is shared across threads and emptied per IDP
 * by clearIDPCache, which idp-field-update calls after each write.
 */
package com.adobe.connect.idp;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.IDPField;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class IDPFactory {

	private static final Logger logger = Logger.getLogger(IDPFactory.class);

	/**
	 * Keyed by the IDP's database id; an entry stays until clearIDPCache removes it, so field
	 * changes only take effect on the next rebuild.
	 */
	private static Map<Long, IDP> m_idpMap = Collections.synchronizedMap(new HashMap<Long, IDP>());

	public static IDP getIDP(Context ctx) throws Exception {

		Id IDPId = null;

		try{

			IDPId = DAL.getIdpIDFromAclField(ctx);
		}
		catch (StatusException.NoData nd) {
			logger.error("IDP exception - This account-id(acl-id) is not configured with a valid idp-id");
			throw nd;
		}

		/* Get IDP from map using IDP-ID */
		IDP idpInfo =  m_idpMap.get(IDPId.getDatabaseId());

		try {

			if (idpInfo == null) {

				Rows IDPProps = DAL.getIdpFieldInfo(ctx,IDPId);
				Iterator<Row> IDPPropIterator = IDPProps.iterator();

				Map<String,String> IDPPropsMap = new HashMap<String,String>();

				while(IDPPropIterator.hasNext()) {
					Row IDPProp = IDPPropIterator.next();
					// Map keys are the FIELD_ID column read as text, and the values are the raw
					// field values.
					IDPPropsMap.put(IDPProp.getString(IDPField.FIELD_ID),IDPProp.getString(IDPField.VALUE));
				}

				// Only an oauth type creates and caches an instance; any other type value leaves
				// idpInfo null, so null is returned and nothing is cached.
				if(IDPPropsMap.get(FieldName.AF_IDP_TYPE).equals("oauth")) {
					idpInfo = new OAuth(IDPPropsMap);
					m_idpMap.put(IDPId.getDatabaseId(), idpInfo);

				} //if idp type OAuth



		}// if idpInfo null





		}
		catch (IDPException idpe) {
			throw idpe;
		}

		return idpInfo;
	}

	public static void clearIDPCache(Long idpID) throws Exception {

		m_idpMap.remove(idpID);
	}

}
