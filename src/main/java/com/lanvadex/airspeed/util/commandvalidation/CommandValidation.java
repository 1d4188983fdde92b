package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class handles the command string parts validation. 
 *         For every commands where we want to execute, we need to extend the class which will handle the validation of that specific command. 
 * All the validators have to be added into a whitelist hashmap.
 *
 */

public abstract class CommandValidation
{
    private static final Logger logger = LogManager.getLogger(CommandValidation.class);
    
    /**
     * Lookup is by exact match on cmd[0]. Most keys are ConfigProperty.binPath plus a program
     * name, so callers must pass that same full path. "cmd.exe" and "rm" are matched as bare
     * names.
     */
    public static final Map<String, CommandValidation> whiteListCommands = new HashMap<String, CommandValidation>();
    public static final String COMMAND_LENGTH_STRING = "command-length";
    private static final String NO_COMMAND = "no-command";
    
    static
    {
        whiteListCommands.put(ConvertPdfCommandValidation.COMMAND, new ConvertPdfCommandValidation());
        whiteListCommands.put(ResizeImageCommandValidation.COMMAND, new ResizeImageCommandValidation());
        whiteListCommands.put(DiskSpaceCommandValidation.COMMAND, new DiskSpaceCommandValidation());
        whiteListCommands.put(SwfInfoCommandValidation.COMMAND, new SwfInfoCommandValidation());
        whiteListCommands.put(FlvInfoCommandValidation.COMMAND, new FlvInfoCommandValidation());
        whiteListCommands.put(F4vFileParserCommandValidation.COMMAND, new F4vFileParserCommandValidation());
        whiteListCommands.put(MediaInfoCommandValidation.COMMAND, new MediaInfoCommandValidation()); //mediainfo
        whiteListCommands.put("cmd.exe", new WindowsConsoleCommandValidation());
        whiteListCommands.put(ConvertCommandValidation.COMMAND, new ConvertCommandValidation());
        whiteListCommands.put(Flv2xmlCommandValidation.COMMAND, new Flv2xmlCommandValidation());
        whiteListCommands.put(Pdf2ConnectCommandValidation.COMMAND, new Pdf2ConnectCommandValidation());
        whiteListCommands.put(RecordingAnalyserCommandValidation.COMMAND, new RecordingAnalyserCommandValidation());
        whiteListCommands.put(PptConverterCommandValidation.COMMAND, new PptConverterCommandValidation());
        whiteListCommands.put(CpSwfBrMdExtractorCommandValidation.COMMAND, new CpSwfBrMdExtractorCommandValidation());
        whiteListCommands.put(CommandLineConverterCommandValidation.COMMAND, new CommandLineConverterCommandValidation());
        //unix Console command
        whiteListCommands.put("rm", new UnixConsoleCommandValidation());
        whiteListCommands.put(CommandLineConverterCommandValidationOld.COMMAND, new CommandLineConverterCommandValidationOld());
    }
    
    /**
     * This method will do all the validations. 
     * Main purpose to get the right command validation class from the hashmap according to the command string.
     * @param cmd
     * @throws StatusException
     */
    static public void validateCommand(String[] cmd) throws StatusException.Invalid.InvalidCommand
    {
        if (cmd != null && cmd.length >= 1 && !StringUtils.isBlank(cmd[0]))
        {
            CommandValidation command = whiteListCommands.get(cmd[0]);
            if (command == null)
            {
                logger.warn("Invalid command has arrived for validation. Command: " + cmd[0]);
                throw new StatusException.Invalid.InvalidCommand(cmd[0]);
            }
            try
            {
                command.validateParams(cmd);
            }
            catch (Exception e)
            {
                String invalidCommand = commandToString(cmd);
                logger.error("Invalid command call, " + invalidCommand);
                logger.error("Command validation failed, {}", e.getMessage());
                String strCommand = StringUtils.isNotBlank(cmd[0]) ? cmd[0] : NO_COMMAND;
                throw new StatusException.Invalid.InvalidCommand(strCommand);
            }
        }
        else
        {
            logger.warn("Couldn't find command for validation. Array is empty or 0 index is blank.");
            throw new StatusException.Invalid.InvalidCommand(NO_COMMAND);
        }
    }
    
    /**
     * This will implemented by the children. 
     * Their main purpose is check the command's parameters
     */
    protected abstract void validateParams(String[] cmd) throws StatusException.Invalid;
    
    /**
     * Pairs each key (an item starting with '-' or '/') with the next item, unless that item is
     * itself key-like. Items not preceded by a key are dropped. For example,
     * ["convert","-resize","96x96","src","dst"] gives {"-resize"="96x96"}. A key at the end, or
     * one followed by another key, maps to "". A repeated key keeps its last value.
     */
    protected Map<String, String> getParams(String[] cmd)
    {
        Map<String, String> map = new HashMap<String, String>();
        
        if (cmd == null)
        {
            throw new IllegalArgumentException("Command array must not be null");
        }
        
        if(cmd.length < 2)
        {
            return map;
        }
        
        for(int i = 1; i < cmd.length; i++)
        {
            String key = "";
            String value = "";
            if (isKeyParameter(cmd[i]))
            {
                key = cmd[i];
                // A value starting with '/', such as an absolute Unix path, is taken as a new key
                // here, and the current key gets "".
                if (cmd.length > i + 1 && !isKeyParameter(cmd[i + 1]))
                {
                    value = cmd[i + 1];
                    i++; // We already used the next item because we treated it as a value, so skip it in the loop.
                }
                map.put(key, value);
            }  
        }
        
        return map;
    }
    
    /**
     * checks the input item is key or value
     * @param item
     * @return true if it starts with '-' or '/' otherwise returns false
     */
    private boolean isKeyParameter(String item){
        // A null item throws NullPointerException.
        return item.startsWith("-") || item.startsWith("/");
    }
    
    /**
     * Accepts any int that parseInt accepts, including "-5" and "+5". It rejects "", decimals and
     * values outside the int range.
     */
    protected void validateIntegerValue(String value, final String name) throws StatusException.Invalid.Format
    {
        try
        {
            Integer.parseInt(value);
        }
        catch (Exception e)
        {
            logger.error("Command param value validation failed, {}", e.getMessage());
            throw new StatusException.Invalid.Format(name, 0);
        }
    }
    
    /**
     * Transfers the command array to String 
     */
    private static String commandToString(String[] cmd)
    {

        // For example, "Command:convert, -resize, 96x96".
        StringBuilder sb = new StringBuilder();
        sb.append("Command:" + cmd[0]);
        for (int i = 1; i < cmd.length; i++)
        {
            sb.append(", ");
            sb.append(cmd[i]);
        }
        return sb.toString();
    }
}
