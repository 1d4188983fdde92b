package com.lanvadex.airspeed.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Row;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AICCHandlerTest {
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> "getOutputStream".equals(m.getName()) ? new ServletOutputStream() {
                public boolean isReady() {
                    return true;
                }

                public void setWriteListener(WriteListener l) {
                }

                public void write(int b) {
                    body.write(b);
                }
            } : null);

    private String answer(String command, ActionResponse aresp) throws Exception {
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("Command", new String[] {command});
        AICCHandler.initialize();
        AICCHandler h = new AICCHandler(null);
        ActionRequest req = new ActionRequest(params, null);
        h.parseResponseInternal(null, req, null == aresp ? h.execute(null, req) : aresp, null, resp);
        return body.toString(StandardCharsets.UTF_8);
    }

    @Test
    void unknownCommandAnswersInvalidCommand() throws Exception {
        assertEquals("error=1\r\nerror_text=Invalid Command\r\n", answer("Fly", null));
    }

    @Test
    void getParamAnswersCoreAndLessonData() throws Exception {
        ActionResponse aresp = new ActionResponse();
        aresp.add("principal", Row.emptyRow().set("login", "jo@example.com").set("name", "Jo"));
        aresp.add("lesson-location", Row.emptyRow().set("response", "slide-3"));
        aresp.add("lesson-status", Row.emptyRow().set("status", "INCOMPLETE"));
        aresp.add("core", Row.emptyRow().set("response", "resume=1"));
        assertEquals("error=0\r\nerror_text=Successful\r\naicc_data=[Core]\r\nStudent_ID=jo@example.com\r\nStudent_Name=Jo\r\n"
                + "Lesson_Location=slide-3\r\nCredit=C\r\nLesson_Status=INCOMPLETE\r\nScore=\r\nTime=00:00:00\r\n"
                + "Lesson_Mode=Normal\r\n[Core_Lesson]\r\nresume=1\r\n", answer("getparam", aresp));
    }
}
