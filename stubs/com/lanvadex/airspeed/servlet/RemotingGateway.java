// Stand-in for the AMF remoting gateway in front of BaseServlet: a filter that decodes an AMF0 request (a POST to
// /servlet/remoting or of content type application/x-amf) and, for each call in it, hands the call's arguments
// (action, ticket, parameters) to BaseServlet, whose RemotingHandler reads them from the request attribute
// FLASH.PARAMS and leaves its answer in FLASH.RESULT, which goes back as the call's AMF0 onResult. The AMF
// encoding is flex-messaging-core's.
package com.lanvadex.airspeed.servlet;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.AmfMessageDeserializer;
import flex.messaging.io.amf.AmfMessageSerializer;
import flex.messaging.io.amf.MessageBody;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class RemotingGateway implements Filter {
    private final Servlet m_servlet;

    /** servlet: the one each call goes to (BaseServlet). */
    public RemotingGateway(Servlet servlet) {
        m_servlet = servlet;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        if (!"POST".equals(req.getMethod())
                || !("application/x-amf".equals(req.getContentType()) || RemotingHandler.REMOTING_PATH.equals(req.getRequestURI()))) {
            chain.doFilter(request, response);
            return;
        }
        SerializationContext context = new SerializationContext();
        // calls carry plain values: typed objects are read as maps, no class of the sender's naming is made
        context.instantiateTypes = false;
        AmfMessageDeserializer in = new AmfMessageDeserializer();
        in.initialize(context, req.getInputStream(), null);
        ActionMessage calls = new ActionMessage();
        try {
            in.readMessage(calls, new ActionContext());
        } catch (ClassNotFoundException e) {
            throw new ServletException(e);
        }
        ActionMessage results = new ActionMessage(calls.getVersion());
        for (int i = 0; i < calls.getBodyCount(); i++) {
            MessageBody call = calls.getBody(i);
            Object args = call.getData();
            req.setAttribute("FLASH.PARAMS", args instanceof Object[] ? Arrays.asList((Object[]) args) : args);
            req.removeAttribute("FLASH.RESULT");
            m_servlet.service(req, response);
            Object result = req.getAttribute("FLASH.RESULT");
            results.addBody(new MessageBody(call.getResponseURI() + (result != null ? "/onResult" : "/onStatus"), "null", result));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        AmfMessageSerializer out = new AmfMessageSerializer();
        out.initialize(context, body, null);
        out.writeMessage(results);
        response.setContentType("application/x-amf");
        response.setContentLength(body.size());
        body.writeTo(response.getOutputStream());
    }
}
