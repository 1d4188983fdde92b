/*
 * Manages rows in PPS_REFRESH_TOKENS. STATUS 'N' with a future DATE_EXPIRED marks a live token;
 * 'C' with the expiry set to now marks a disabled one. The fetch and the per-user disable both use
 * this live test, while deletion removes all of a user's rows whatever their status. The
 * account-wide disable first lists the live token ids, then updates them in chunks of up to 2000.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.util.ChunkedExecutor;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RefreshTokenDal {
    private static final Logger logger = LogManager.getLogger(RefreshTokenDal.class);
    

    public static Row fetchToken(Context ctx , Id sessionId, Id userId)throws Exception{
        

        // "top 1" with no ORDER BY returns at most one live token for the user and session; if
        // several match, which one is not fixed.
        String query="select top 1 TOKEN_ID,SESSION_ID,USER_ID,TOKEN_PARAM_NAME,TOKEN_PARAM_VALUE,TOKEN_URL "+
                     "from PPS_REFRESH_TOKENS  where USER_ID=? and SESSION_ID=? and  STATUS='N' and DATE_EXPIRED > CURRENT_TIMESTAMP ";
        Statement ps = ctx.prepareStatement(query);
    
        ps.setId(1,userId);
        ps.setId(2,sessionId);
        Row r = ps.getRow();

        return r;
    }

    public static void disableTokensForUser(Context ctx , Id userId)throws Exception{
        // Setting DATE_EXPIRED to now as well as STATUS 'C' also makes the token fail the
        // DATE_EXPIRED > CURRENT_TIMESTAMP test.
        String query="update PPS_REFRESH_TOKENS set status='C' , DATE_EXPIRED=CURRENT_TIMESTAMP "+
                     "where USER_ID=? and status='N' and DATE_EXPIRED > CURRENT_TIMESTAMP ";
        Statement ps = ctx.prepareStatement(query);
        ps.setId(1,userId);
        ps.executeUpdates();
    }
    
    public static void deleteTokensForUser(Context ctx , Id userId)throws Exception{
        String query="delete from PPS_REFRESH_TOKENS where USER_ID=? ";
        Statement ps = ctx.prepareStatement(query, false);
        ps.setId(1,userId);
        ps.executeUpdates();
    }

    public static void disableTokensForAccount(Context ctx ,Id accountId) throws Exception{
        // with(nolock) reads without shared locks, so the list can include tokens that other
        // transactions are changing at that moment.
        Statement ps = ctx.prepareStatement("select TOKEN_ID from PPS_REFRESH_TOKENS rt with(nolock) join PPS_PRINCIPALS p with(nolock) on p.PRINCIPAL_ID=rt.USER_ID where p.ACCOUNT_ID=? and rt.STATUS='N' and rt.DATE_EXPIRED > CURRENT_TIMESTAMP");
        ps.setId(1,accountId);
        Rows tokensRows = ps.getRows();
        new ChunkedExecutor<Row>(tokensRows.iterator(),2000){
            @Override
            public boolean execute(List<Row> chunk) throws Exception{
                boolean continueExecute = true;
                int disableCount = 0;
                try{
                    chunk.iterator();
                    // Each chunk's ids form one IN list, read from the "token-id" column name that
                    // the row exposes for TOKEN_ID. The chunk size of 2000 bounds that list's
                    // length.
                    String tokenIds = DBUtilityQueries.columnToCsvString(chunk,"token-id");
                    Statement ps = ctx.prepareStatement(" update PPS_REFRESH_TOKENS set status='C' , DATE_EXPIRED=CURRENT_TIMESTAMP " + 
                        " where TOKEN_ID in  (" +  tokenIds +  ")");
                    disableCount = ps.executeUpdates();
                    logger.info(String.format("refresh tokens disabled %d",disableCount));
                }catch(Exception ex){
                    logger.warn(ex.getMessage(),ex);
                    // A failed chunk is logged and rethrown. Chunks updated before it stay
                    // disabled.
                    throw ex;
                }
                return continueExecute;
            }
        };
    }


}
