/*
 * Builds a participant profile report for one principal. It rejects a request without a principal
 * id, fetches the principal, and has UserEngagementTracking fill a result element. That element is
 * wrapped in a report element with a success flag and the principal's database id. When a sco id
 * is also given, the get-event-chat response is placed before the profile response in the returned
 * list.
 */
package com.lanvadex.breeze.reporting;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.sco.UserEngagementTracking;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

public class ParticipantProfileManager extends ActionDispatcher {
    public ParticipantProfileManager() {
        new ParticipantProfileReport();
    }
    private static final Logger logger = LogManager.getLogger(ParticipantProfileManager.class);
    private static class ParticipantProfileReport extends ActionHandler {
        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return null;
        }

        @Override
        public String getName() {
            return "participant-profile-report";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!req.contains(Principal.ID)) {
                // A missing principal id fails right away with code 4, before any fetch or report
                // work.
                throw new StatusException.Invalid.Missing(Principal.ID, 4);
            }
            ctx.fetch(new Principal(req));
            List <ActionResponse> responses = new ArrayList<>();     
            ActionResponse participantProfileResp = new ActionResponse();
            Element result = new Element("result");
            UserEngagementTracking userEngagementTracking = new UserEngagementTracking(ctx, req);
            // The tracker writes its output into result, which is placed last inside report after
            // success and requestId.
            userEngagementTracking.getUserEngagementReport(result);
            Element report = new Element("report");
    
            Element reportStatus = new Element("success");
            // The success flag is always "true" here; if a step before this throws, the report is
            // never built.
            reportStatus.addContent("true");
            report.addContent(reportStatus);
    
            Element eventRequest = new Element("requestId");
            eventRequest.addContent(String.valueOf(req.getId(Principal.ID).getDatabaseId()));
            report.addContent(eventRequest);
    
            report.addContent(result);
            participantProfileResp.add(report);
            if (req.contains(Sco.ID)) {
                ActionResponse eventChatResp = new ActionResponse();
                // The same request, with the principal id included, is passed to get-event-chat.
                ctx.dispatch("get-event-chat", req, eventChatResp);
                responses.add(eventChatResp);
                
            } 
            responses.add(participantProfileResp);
            // The list order is event chat first, if present, then the profile report.
            resp.add(responses);                    
        }
    }
}
