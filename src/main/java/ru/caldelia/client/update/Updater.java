package ru.caldelia.client.update;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * <p><b><i>Updater</i> class</b></p>
 * <br />
 * This class manages update process. It uses
 * {@link Localization} to provide localized messages
 * for the user and {@link Output} to write appropriate
 * information into the log file.
 * <br />
 * Each file operation in <i>Updater</i> class requires the
 * target root directory to be set. This is done by an
 * <b>OPTION</b> instruction with the <i>targetRoot</i> option.
 * If it is not set before such an operation, the update
 * process stops with an appropriate error message.
 * <br />
 * <i>Updater</i> reads its instructions from the
 * <i>Instructions.txt</i> file in the root path.
 * <br />
 * The update process is stopped by any exception that happens
 * in between, and the error is reported to the listeners.
 */
public class Updater extends Thread
{
    /**
     * Path to the target directory of the update.
     * It is set by the <i>targetRoot</i> option.
     */
    private String updatingDirectory;
    
    /**
     * Name of the operation currently running of.
     */
    private String currentOperationName;
    
    /**
     * List of update listeners.
     */
    private ArrayList<UpdateListener> listeners = new ArrayList<UpdateListener>();
    
    /**
     * Adds new update listener to the listeners list.
     * @param l Update listener to be added.
     */
    public void addUpdateListener(UpdateListener l)
    {
        listeners.add(l);
    }
    
    /**
     * Removes existing update listener from the listeners list.
     * @param l Update listener to be removed.
     */
    public void removeUpdateListener(UpdateListener l)
    {
        listeners.remove(l);
    }
    
    /**
     * Fires error message to every listener.
     * @param ex Exception to be presented on the screen.
     */
    private void fireUpdateErrorOccurred(UpdateException ex)
    {
        // The message is built before logging, so listeners still receive it when logging itself
        // fails.
        String info = Localization.get().getStr("AutoUpdate.Error",
                currentOperationName,
                ex.getInfo());
        try
        {
            Output.get().log(ex.toString());
        }
        catch (UpdateException e)
        {
            StringBuffer sb = new StringBuffer();
            sb.append(info);
            sb.append("\n");
            sb.append(e.toString());
            info = sb.toString();
        }
        
        // Listeners are told even if the log write failed.
        for (UpdateListener l : listeners)
        {
            l.updateErrorOccurred(info);
        }
    }
    
    /**
     * Fires new operation to every listener.
     * @param operationName String name of new operation.
     * @throws UpdateException in case the operation
     * name could not be logged.
     */
    private void fireUpdateOperationChanged(String operationName)
        throws UpdateException
    {
        // Stored before notifying so that a later error message names this operation.
        currentOperationName = operationName;
        for (UpdateListener l : listeners)
        {
            l.updateOperationChanged(currentOperationName);
        }
        Output.get().log(this.currentOperationName);
    }
    
    /**
     * Fires new operation to every listener.
     * <br />
     * Operation obtained with {@link Instruction#getType}
     * method is converted to its localized string.
     * @param instruction {@link Instruction} which should
     * be converted into operation name.
     * @throws UpdateException in case the operation
     * name could not be logged.
     */
    private void fireUpdateOperationChanged(Instruction instruction)
        throws UpdateException
    {
        // The localization key is built from the instruction prefix, so every instruction type
        // needs a matching "AutoUpdate.State." entry.
        currentOperationName = Localization.get().getStr(
                "AutoUpdate.State."+ instruction.getType().getInstructionPrefix(),
                instruction.getArgsStr());
        for (UpdateListener l : listeners)
        {
            l.updateOperationChanged(currentOperationName);
        }
        Output.get().log(this.currentOperationName);
    }
    
    /**
     * Fires "End of update" message to listeners.
     * <br />
     * This method should only be called when no exceptions
     * at all occurred during the update.
     */
    private void fireUpdateEnded()
    {
        for (UpdateListener l : listeners)
        {
            l.updateEnded();
        }
    }
    
    /**
     * Returns root updating directory.
     * @return Root updating directory.
     * @throws UpdateException in case root updating
     * directory is <b>null</b>.
     */
    private String getUpdatingDirectory()
        throws UpdateException
    {
        // Checked lazily: an update fails only at the first file operation that needs the root,
        // not at start.
        if (updatingDirectory == null)
        {
            throw new UpdateException(Localization.get().getStr("AutoUpdate.Error.TargetRootNotSet"));
        }
        return updatingDirectory;
    }
    
    /**
     * Runs thread's body. It means that all
     * instructions are processed until any problem
     * occurred.
     */
    @Override
    public void run()
    {
        try
        {
            ArrayList<Instruction> instructions = readInstructionsFromFile();
            // An instruction file with no instructions is an error, not a silent no-op.
            if (instructions.size() == 0) {
                throw new UpdateException(Localization.get().getStr("AutoUpdate.Error.Instruction.NoOne"));
            }
            for (Instruction instruction : instructions)
            {
                executeInstruction(instruction);
            }
            
            // This must be fired before archiveOutput, since it writes to Output and archiveOutput
            // closes it.
            fireUpdateOperationChanged(Localization.get().getStr("AutoUpdate.State.ArchiveOutput"));
            archiveOutput();
            
            // Reached only when every instruction and the archiving completed without an
            // exception.
            fireUpdateEnded();
        }
        catch (UpdateException ex)
        {
            fireUpdateErrorOccurred(ex);
        }
    }
    
    /**
     * Reads {@link Instruction} instances from the default location,
     * parses and returns it as an {@link ArrayList} instance.
     * @return ArrayList instance with all successfully read
     * instructions.
     * @throws UpdateException in case something went
     * wrong during the update.
     */
    private ArrayList<Instruction> readInstructionsFromFile()
        throws UpdateException
    {
        fireUpdateOperationChanged(Localization.get().getStr("AutoUpdate.State.ReadingInstructions"));
        // The instruction file is always read from the root path, independent of targetRoot.
        File instructionFile = new File(Main.getRootPath()+ File.separator +"Instructions.txt");
        if (!instructionFile.exists())
        {
            throw new UpdateException(Localization.get().getStr("AutoUpdate.Error.File.NotExist",
                    instructionFile.getAbsolutePath()));
        }
        
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(instructionFile), "UTF-8"));
        }
        catch (FileNotFoundException ex)
        {
            // Opening can still fail after the exists check, for example when the file is
            // unreadable.
            throw new UpdateException(Localization.get().getStr("AutoUpdate.Error.File.Open",
                    instructionFile.getAbsolutePath()));
        }
        catch (UnsupportedEncodingException ex)
        {
            // UTF-8 is the only encoding accepted for the instruction file.
            throw new UpdateException(Localization.get().getStr("AutoUpdate.Error.File.Open.UTF-8",
                    instructionFile.getAbsolutePath()));
        }
        
        ArrayList<Instruction> instructions = new ArrayList<Instruction>();
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                // Everything from the first '#' to the end of the line is dropped, including a '#'
                // inside an argument. "FILE a.txt # new" leaves "FILE a.txt ", and a line holding
                // only a comment becomes empty and is skipped.
                int commentPos = line.indexOf("#");
                if (commentPos != -1) {
                    line = line.substring(0, commentPos);
                }
                if (line.length() > 0) {
                    // line is not empty - go to read an instruction
                    instructions.add(Instruction.createFromString(line));
                }
            }
        }
        catch (IOException ex)
        {
            throw new UpdateException(Localization.get().getStr("AutoUpdate.Error.File.Read",
                    instructionFile.getAbsolutePath()));
        }
        
        try
        {
            // Closed only after all lines were read; any read error has already stopped the
            // update.
            reader.close();
        }
        catch (IOException ex)
        {
            throw new UpdateException(Localization.get().getStr("AutoUpdate.Error.File.Close",
                    instructionFile.getAbsolutePath()));
        }
        
        return instructions;
    }
    
    /**
     * Executes given instruction
     * depending on its type. If no such type
     * found an exception is thrown.
     * @param instruction {@link Instruction} to be executed with current settings.
     * @throws UpdateException in case something went
     * wrong during the update.
     */
    private void executeInstruction(Instruction instruction)
        throws UpdateException
    {
        Output.get().log("Going to execute the following instruction: "+ instruction);
        
        // Announced before execution, so a failure inside the instruction is reported under its
        // name.
        fireUpdateOperationChanged(instruction);
        
        if (instruction.getType() == Instruction.InstructionType.OPTION)
        {
            runSetOption(instruction);
        }
        else if (instruction.getType() == Instruction.InstructionType.DELETE_REGSTR)
        {
            runDeleteRegStr(instruction);
        }
        else if (instruction.getType() == Instruction.InstructionType.DELETE)
        {
            runDeleteFile(instruction);
        }
        else if (instruction.getType() == Instruction.InstructionType.EXEC)
        {
            runExec(instruction);
        }
        else if (instruction.getType() == Instruction.InstructionType.FILE)
        {
            runCopyFile(instruction);
        }
        else if (instruction.getType() == Instruction.InstructionType.WRITE_REGSTR)
        {
            runWriteRegStr(instruction);
        }
        else
        {
            // Reached for an instruction type that none of the branches above handles.
            throw new UpdateException(Localization.get().getStr("AutoUpdate.Error.Instruction.Unknown", instruction.getArgsStr()));
        }
    }
    
    /**
     * <b>OPTION</b> instruction execution logic.
     * <br /><br />
     * Options can be one of following:
     * <ul>
     *  <li><b>locale</b> - updates locale settings for the application.</li>
     *  <li><b>targetRoot</b> - sets up target root directory for the application update.</li>
     * </ul>
     * If any other option is to be found in the instruction, the whole
     * instruction is ignored.
     * @throws UpdateException in case something went
     * wrong during the update.
     */
    private void runSetOption(Instruction instruction)
        throws UpdateException
    {
        String[] args = instruction.getArgs();
        // OPTION always needs a name and a value; option names other than locale and targetRoot
        // are accepted and ignored.
        if (args.length < 2) {
            throw new UpdateException(Localization.get().getStr("AutoUpdate.Error.Instruction.EmptyArgument", instruction.toString()));
        }
        
        if (args[0].equals("locale"))
        {
            // Messages produced after this line use the new locale.
            Localization.get().load(args[1]);
        }
        else if(args[0].equals("targetRoot"))
        {
            // targetRoot may be set more than once; each later operation uses the latest value.
            this.updatingDirectory = args[1];
            Output.get().log("targetRoot is now "+ this.updatingDirectory);
        }
    }
    
    /**
     * Deletes some file or directory in the
     * target installation in case they exist.
     * @param fileName File relative path.
     * @throws UpdateException in case something went
     * wrong during the update.
     */
    private void deleteFile(String fileName)
        throws UpdateException
    {
        File file = new File(getUpdatingDirectory()+ File.separator + fileName);
        Output.get().log("Going to delete the following file: "+ file);
        if (!file.exists())
        {
            Output.get().log("File doesn't exist at the moment. Nothing is to be done.");
            return;
        }
        
        // Contents are removed first because File.delete refuses a non-empty directory.
        if (file.isDirectory())
        {
            // it's a directory so we should delete its content using recursive call
            Output.get().log("File is a directory, going to recursively delete its content first");
            File[] files = file.listFiles();
            for (File f : files)
            {
                // The child's path relative to the target root, because deleteFile prepends the
                // root itself. For "lib" and child "a.jar" this gives "lib\a.jar".
                String name = fileName + File.separator + f.getName();
                deleteFile(name);
            }
        }
        // A file that stays, for example because it is locked, stops the update.
        if (!file.delete())
        {
            throw new UpdateException(Localization.get().getStr("AutoUpdate.Error.File.Delete",
                    file.getAbsolutePath()));
        }
    }
    
    /**
     * <b>DELETE</b> instruction execution logic.
     * @throws UpdateException in case something went
     * wrong during the update.
     */
    private void runDeleteFile(Instruction instruction)
        throws UpdateException
    {
        String[] args = instruction.getArgs();
        // Deleting a path that does not exist is not an error.
        if (args.length < 1) {
            throw new UpdateException(Localization.get().getStr("AutoUpdate.Error.Instruction.EmptyArgument", instruction.toString()));
        }
        
        deleteFile(args[0]);
    }
    
    /**
     * <b>EXEC</b> instruction execution logic.
     * <br />
     * This instruction runs the first argument as a command
     * through <i>cmd.exe</i> in the target root directory
     * and waits for it to finish.
     * @throws UpdateException in case something went
     * wrong during the update.
     */
    private void runExec(Instruction instruction)
        throws UpdateException
    {
        String[] args = instruction.getArgs();
        if (args.length < 1) {
            throw new UpdateException(Localization.get().getStr("AutoUpdate.Error.Instruction.EmptyArgument", instruction.toString()));
        }
        
        String command = args[0];
        Output.get().log("Going to execute the following command: "+ command);
        try
        {
            // cmd.exe /C runs the whole command line in one shell, and the quotes keep it a single
            // argument. "setup.exe /s" becomes cmd.exe /C "setup.exe /s".
            ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/C", "\""+ command +"\"");
            pb.directory(new File(getUpdatingDirectory()));
            // The output is not read, so it is discarded; a full pipe would block the command.
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            
            // Waiting makes the next instruction start only after the command ends. Only a failure
            // to start or an interrupted wait stops the update; the exit code is not examined.
            pb.start().waitFor();
        }
        catch (Exception ex)
        {
            throw new UpdateException(Localization.get().getStr("AutoUpdate.Error.Exec", command));
        }
    }
    
    /**
     * <b>FILE</b> instruction execution logic.
     * @throws UpdateException in case something went
     * wrong during the update.
     */
    private void runCopyFile(Instruction instruction)
        throws UpdateException
    {
        String[] args = instruction.getArgs();
        if (args.length < 1) {
            throw new UpdateException(Localization.get().getStr("AutoUpdate.Error.Instruction.EmptyArgument", instruction.toString()));
        }
        
        String fileName = args[0];
        Output.get().log("Going to copy the following file: "+ fileName);
        
        File outputFile = new File(getUpdatingDirectory()+ File.separator + fileName);
        
        // The source is taken from the "files" folder under the root path and mirrors the target
        // layout. "lib/a.jar" is copied from <root>/files/lib/a.jar to <targetRoot>/lib/a.jar.
        File inputFile = new File(Main.getRootPath() + File.separator + "files" + File.separator + fileName);
        copyFileToFile(inputFile, outputFile);
    }
    
    /**
     * Copies one file to another.
     * @throws UpdateException in case something went
     * wrong during the update.
     */
    private void copyFileToFile(File inputFile, File outputFile)
        throws UpdateException
    {
        Output.get().log("Going to copy "+ inputFile +" to "+ outputFile);
        
        // check if copying object does exist
        if (!inputFile.exists())
        {
            throw new UpdateException(Localization.get().getStr("AutoUpdate.Error.File.NotExist",
                    inputFile.getAbsolutePath()));
        }
        
        // A directory source only ensures the target directory exists; its contents are not
        // copied, so each file needs its own FILE instruction.
        if (inputFile.isDirectory())
        {
            // forcely create all parents for the target file
            if (!outputFile.exists())
            {
                if (!outputFile.mkdirs())
                {
                    throw new UpdateException(Localization.get().getStr("AutoUpdate.Error.Create.Dir",
                            outputFile.getAbsolutePath()));
                }
                Output.get().log("Target directory "+ outputFile +" has been created.");
            }
            else
            {   // target file exists - check if it is a directory
                // A plain file standing where a directory is wanted stops the update instead of
                // being replaced.
                if (!outputFile.isDirectory())
                {   // we could not replace a file with the whole directory structure
                    throw new UpdateException(Localization.get().getStr("AutoUpdate.Error.File.Copy.Dirs",
                            inputFile.getAbsolutePath(), outputFile.getAbsolutePath()));
                }
                Output.get().log("Target directory "+ outputFile +" already exists. Nothing is to be done.");
            }
            return;
        }
        
        if (!outputFile.exists())
        {
            try
            {
                // false here means the file appeared between the exists check and this call.
                if (!outputFile.createNewFile())
                {
                    throw new UpdateException(Localization.get().getStr("AutoUpdate.Error.Create.File.Exist",
                            outputFile.getAbsolutePath()));
                }
            }
            catch (IOException ex)
            {
                throw new UpdateException(ex, Localization.get().getStr("AutoUpdate.Error.Create.File",
                        outputFile.getAbsolutePath()));
            }
        }
        
        FileChannel inputChannel, outputChannel;
        
        try
        {
            inputChannel = new FileInputStream(inputFile).getChannel();
        }
        catch (FileNotFoundException ex)
        {
            throw new UpdateException(ex, Localization.get().getStr("AutoUpdate.Error.File.Open",
                    inputFile.getAbsolutePath()));
        }
        
        try
        {
            // Opening for output truncates an existing file, so the copy never keeps stale
            // trailing bytes.
            outputChannel = new FileOutputStream(outputFile).getChannel();
        }
        catch (FileNotFoundException ex)
        {
            throw new UpdateException(ex, Localization.get().getStr("AutoUpdate.Error.File.Open",
                    outputFile.getAbsolutePath()));
        }
        
        try
        {
            // Copies the whole source starting at position 0 of the target.
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        }
        catch (IOException ex)
        {
            throw new UpdateException(ex, Localization.get().getStr("AutoUpdate.Error.File.Copy",
                    inputFile.getAbsolutePath(), outputFile.getAbsolutePath()));
        }
        
        try
        {
            inputChannel.close();
        }
        catch (IOException ex)
        {
            throw new UpdateException(ex, Localization.get().getStr("AutoUpdate.Error.File.Close",
                    inputFile.getAbsolutePath()));
        }
        
        try
        {
            outputChannel.close();
        }
        catch (IOException ex)
        {
            throw new UpdateException(ex, Localization.get().getStr("AutoUpdate.Error.File.Close",
                    outputFile.getAbsolutePath()));
        }
    }
    
    /**
     * <b>DELETE_REGSTR</b> instruction execution logic.
     * @throws UpdateException in case something went
     * wrong during the update.
     */
    private void runDeleteRegStr(Instruction instruction)
        throws UpdateException
    {
        String[] args = instruction.getArgs();
        // Root key and path are required; the parameter name is optional.
        if (args.length < 2) {
            throw new UpdateException(Localization.get().getStr("AutoUpdate.Error.Instruction.WrongArgument", instruction.toString()));
        }
        
        RegistryTool.RegistryRootKeys rootKey = RegistryTool.RegistryRootKeys.getRootKeyByString(args[0]);
        String path = args[1];
        String paramName = null;
        if (args.length >= 3) {
            // Without a third argument paramName stays null when passed to deleteRegistryParam.
            paramName = args[2];
        }
        RegistryTool.deleteRegistryParam(rootKey, path, paramName);
    }
    
    /**
     * <b>WRITE_REGSTR</b> instruction execution logic.
     * @throws UpdateException in case something went
     * wrong during the update.
     */
    private void runWriteRegStr(Instruction instruction)
        throws UpdateException
    {
        String[] args = instruction.getArgs();
        // Root key, path, name, type and value are all required, even though the value is used
        // only for REG_SZ.
        if (args.length < 5) {
            throw new UpdateException(Localization.get().getStr("AutoUpdate.Error.Instruction.WrongArgument", instruction.toString()));
        }
        
        RegistryTool.RegistryRootKeys rootKey = RegistryTool.RegistryRootKeys.getRootKeyByString(args[0]);
        String path = args[1];
        String paramName = args[2];
        RegistryTool.RegistryValueTypes valueType = RegistryTool.RegistryValueTypes.getValueTypeByString(args[3]);
        Object value = null;
        // Only REG_SZ takes args[4]; for any other type null is passed as the value.
        if (valueType == RegistryTool.RegistryValueTypes.REG_SZ)
        {
            value = args[4];
        }
        RegistryTool.writeRegistryParam(rootKey, path, paramName, valueType, value);
    }
    
    /**
     * Starts the client executable from the target root directory
     * using {@link Runtime}.
     * @throws UpdateException in case something went
     * wrong during the update.
     */
    public void runClient()
        throws UpdateException
    {
        try
        {
            // The executable name comes from the localization entry "AutoUpdate.Client" and is
            // resolved against targetRoot, so targetRoot must have been set by an earlier OPTION.
            // It is passed as one argument, so a path with spaces is not split.
            Runtime.getRuntime().exec(new String[] { getUpdatingDirectory() + File.separator + Localization.get().getStr("AutoUpdate.Client") });
        }
        catch (IOException ex)
        {
            throw new UpdateException(ex, Localization.get().getStr("AutoUpdate.Error.Exec.Client"));
        }
    }
    
    /**
     * Closes {@link Output} and copies its log file into
     * a file with a timestamped name in the parent directory
     * of the root path.
     * @throws UpdateException in case something went
     * wrong during the update.
     */
    private void archiveOutput()
        throws UpdateException
    {
        // Closed first so the log file is complete before it is copied.
        Output.get().close();
        File output = new File(Main.getRootPath() + File.separator + "Output.txt");
        
        Calendar cal = new GregorianCalendar();
        // Timestamps have one-second resolution; two archives made in the same second get the same
        // name, and the later copy overwrites the earlier one.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        // The archive goes to the parent of the root path, outside the update folder.
        File archiveOutput = new File(
                Main.getRootPath() + File.separator +
                ".." + File.separator + "spnx-update-output-"+
                (sdf.format(cal.getTime())) + ".txt");
        
        copyFileToFile(output, archiveOutput);
    }
    
}
