/*
 * Checks CommandValidation.validateCommand on whole argument arrays. Each accepted array fits the
 * expected shape for its command: disk space, rm, image resize, command-line converter or flv2xml.
 * Each refused array must throw StatusException.Invalid.InvalidCommand. The refused cases are an
 * unknown program, an extra or different option, rm on the root, swf-info on an .exe path, and
 * option values carrying other characters. Commands are named by the COMMAND constants of their
 * validation classes, except rm.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvadex.airspeed.StatusException;

import org.junit.jupiter.api.Test;

class CommandValidationTest
{
    private static void ok(String... cmd)
    {
        assertDoesNotThrow(() -> CommandValidation.validateCommand(cmd));
    }

    /**
     * Demands this exact exception type, so a different exception fails the test too.
     */
    private static void refused(String... cmd)
    {
        assertThrows(StatusException.Invalid.InvalidCommand.class, () -> CommandValidation.validateCommand(cmd));
    }

    @Test
    void acceptsTheShapesTheBuildersRun()
    {
        ok(DiskSpaceCommandValidation.COMMAND, "--free", "/var/content");
        // rm -rf on a content output folder passes, while the same command on / is refused below.
        ok("rm", "-rf", "/var/content/7/output");
        ok(ResizeImageCommandValidation.COMMAND, "-geometry", "96x96", "-gravity", "center", "-borderwidth", "0",
                "-bordercolor", "white", "-background", "white", "-quality", "75", "/in/a.png", "/out/b.png");
        ok(CommandLineConverterCommandValidation.COMMAND, "/ASSETS", "/bin/producer/Templates", "/OUTPUT", "/c/out", "/TEMP", "/c/tmp",
                "/c/deck.pptx", "/PUBLISHFORMAT", "3", "/RUNPPT", "/USEASPOSE", "/SCOID", "1234", "/SERVERNAME", "localhost:8510");
        ok(Flv2xmlCommandValidation.COMMAND, "/rec/a.flv", "/rec/b.flv");
    }

    @Test
    void refusesUnknownCommandsAndOtherShapes()
    {
        refused("/bin/sh", "-c", "id");
        refused(DiskSpaceCommandValidation.COMMAND, "--free", "/var", "extra");
        refused(DiskSpaceCommandValidation.COMMAND, "--delete", "/var");
        refused("rm", "-rf", "/");
        refused(SwfInfoCommandValidation.COMMAND, "/content/a.exe");
        // Identical to the accepted resize call except that the geometry value gains ";id", so
        // values are checked and not just positions.
        refused(ResizeImageCommandValidation.COMMAND, "-geometry", "96x96;id", "-gravity", "center", "-borderwidth", "0",
                "-bordercolor", "white", "-background", "white", "-quality", "75", "/in/a.png", "/out/b.png");
        // The server name here holds a slash and a question mark, unlike the host:port value
        // accepted above.
        refused(CommandLineConverterCommandValidation.COMMAND, "/ASSETS", "/t", "/OUTPUT", "/o", "/TEMP", "/t", "/c/deck.pptx",
                "/PUBLISHFORMAT", "3", "/RUNPPT", "/USEASPOSE", "/SCOID", "1234", "/SERVERNAME", "evil.host/x?");
    }
}
