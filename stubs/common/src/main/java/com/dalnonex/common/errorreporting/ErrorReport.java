// Stand-in for the maker's common library and its error-report server: submit() writes the report
// into a new folder under the directory named by the system property errorreport.dir (default:
// errorreports in the temp directory).
package com.dalnonex.common.errorreporting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ErrorReport
{
    private final ErrorReportBean m_bean;
    private final String m_text;
    private final List<Attachment> m_attachments = new ArrayList<Attachment>();

    public ErrorReport(ErrorReportBean bean, String text)
    {
        m_bean = bean;
        m_text = text;
    }

    public void addAttachment(Attachment attachment)
    {
        m_attachments.add(attachment);
    }

    /** Writes report.txt, listing the attachments, and each attachment under its own name. */
    public void submit() throws IOException
    {
        Path reports = Paths.get(System.getProperty("errorreport.dir",
            Paths.get(System.getProperty("java.io.tmpdir"), "errorreports").toString()));
        Path folder = Files.createTempDirectory(Files.createDirectories(reports), "report-");
        StringBuilder report = new StringBuilder().append(m_bean).append(m_text).append("\r\n");
        for (Attachment attachment : m_attachments)
        {
            report.append("Attachment: " + attachment.getName() + " (" + attachment.getContentType() + ")\r\n");
            Files.write(folder.resolve(attachment.getName()), attachment.getContent());
        }
        Files.write(folder.resolve("report.txt"), report.toString().getBytes(StandardCharsets.UTF_8));
    }
}
