/*
 * Keeps the cliche lines in memory and prints them line by line from the program, with a partial
 * cut inside the header. The constructor reads the model to pick the cut position, writes device
 * settings, and fills the header and footer with empty text lines. Every setHeaderLine or
 * setFooterLine rewrites atol_cliche.xml. load reads that file back through the same setters, so
 * loading rewrites the file as well. isUsingAutoCliche is always false, so printCliche always
 * prints.
 */
package com.obvonex.jpos.fiscalprinter.cliche;

import com.obvonex.drivers.DriverException;
import com.obvonex.drivers.fptr.FiscalPrinterImpl;
import com.obvonex.jpos.fiscalprinter.Properties;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ClicheProgram implements Cliche {

    /**
     * Both sizes are static, so the values chosen by the last constructed instance apply to every
     * instance. A model other than 57 or 69 keeps whatever was set before, which is 5 and 5 at
     * first.
     */
    private static int PRE_CUT_SIZE = 5;
    private static int MIN_HEADER_SIZE = 5;

    private Vector<ClicheLine> header = new Vector<ClicheLine>();

    private Vector<ClicheLine> footer = new Vector<ClicheLine>();

    private FiscalPrinterImpl fptr;
    private Properties properties;

    public ClicheProgram(FiscalPrinterImpl fptr, Properties properties, int headerSize, int footerSize) throws DriverException {
        this.fptr = fptr;
        this.properties = properties;

        fptr.checkResult(fptr.getFptr().GetCurrentStatus());
        // number of lines printed before the partial cut depends on the model
        switch (fptr.getFptr().get_Model()) {
            case 57:
                PRE_CUT_SIZE = 2;
                MIN_HEADER_SIZE = 5;
                break;
            case 69:
                PRE_CUT_SIZE = 5;
                MIN_HEADER_SIZE = 5;
        }

        // The SetValue results for 66 and 259 go through checkResult, but those for 51, 271 and
        // 272 do not. These last three get the opposite values to the ones ClicheEcr writes.
        fptr.checkResult(fptr.getFptr().put_ValuePurpose(66));
        fptr.checkResult(fptr.getFptr().put_Value(0.0));
        fptr.checkResult(fptr.getFptr().SetValue());

        fptr.checkResult(fptr.getFptr().put_ValuePurpose(259));
        fptr.checkResult(fptr.getFptr().put_Value(99.0));
        fptr.checkResult(fptr.getFptr().SetValue());

        fptr.checkResult(fptr.getFptr().put_ValuePurpose(51));
        fptr.checkResult(fptr.getFptr().put_Value(0.0));
        fptr.getFptr().SetValue();

        fptr.checkResult(fptr.getFptr().put_ValuePurpose(271));
        fptr.checkResult(fptr.getFptr().put_Value(1.0));
        fptr.getFptr().SetValue();

        fptr.checkResult(fptr.getFptr().put_ValuePurpose(272));
        fptr.checkResult(fptr.getFptr().put_Value(1.0));
        fptr.getFptr().SetValue();


        // Slots start as empty, normal-width text lines, and their count fixes which indexes the
        // setters and load can fill.
        for(int i = 0; i < headerSize; i++) {
            header.addElement(new ClicheTextLine(properties, "", false));
        }
        for(int i = 0; i < footerSize; i++) {
            footer.addElement(new ClicheTextLine(properties, "", false));
        }
    }

    @Override
    public void setHeaderLine(int i, ClicheLine line) {
        // An index at or past the size is ignored, yet save still runs. A negative index throws
        // ArrayIndexOutOfBoundsException from setElementAt before save.
        if (i < header.size()) {
            header.setElementAt(line, i);
        }
        save();
    }

    @Override
    public void setFooterLine(int i, ClicheLine line) {
        if (i < footer.size()) {
            footer.setElementAt(line, i);
        }
        save();
    }

    @Override
    public int getHeaderSize() {
        return header.size();
    }

    @Override
    public int getFooterSize() {
        return footer.size();
    }

    @Override
    public void printHeader() throws DriverException {
        fptr.printText(" ", 2, 0, properties.font);
        while (header.size() < MIN_HEADER_SIZE) {
            header.add(new ClicheTextLine(properties, " ", false));
        }

        for(int i = 0; i < PRE_CUT_SIZE; i++) {
            header.get(i).print(fptr);
        }

        fptr.getFptr().PartialCut();

        for(int i = PRE_CUT_SIZE; i < header.size(); i++) {
            header.get(i).print(fptr);
        }
    }

    @Override
    public void printFooter() throws DriverException {
        for(ClicheLine l: footer) {
            l.print(fptr);
        }
    }

    @Override
    public void printCliche() throws DriverException {
        // Footer lines print before the header lines.
        printFooter();
        printHeader();
    }

    /**
     * Resolves atol_cliche.xml inside the directory named by the properties.dir system property,
     * or in the working directory when that property is unset or empty.
     */
    private File clicheFile() {
        String clicheFile = "atol_cliche.xml";
        String propDir = System.getProperty("properties.dir");
        if (propDir != null && !propDir.isEmpty()) {
            clicheFile = propDir + File.separator + clicheFile;
        }
        return new File(clicheFile);
    }

    @Override
    public void load() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any DOCTYPE makes the parse fail, and entity references are not expanded.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(clicheFile());

            // Only elements whose type is text are applied: num is the slot, and dw 1 means double
            // width. Each applied line calls save, which rewrites the file from the lines in
            // memory.
            NodeList headerNodes = doc.getElementsByTagName("header");
            for (int i = 0; i < headerNodes.getLength(); i++) {
                Element el = (Element) headerNodes.item(i);
                String type = el.getAttribute("type");
                if (type.equals("text")) {
                    int num = Integer.parseInt(el.getAttribute("num"));
                    int dw = Integer.parseInt(el.getAttribute("dw"));
                    String text = el.getAttribute("text");

                    setHeaderLine(num, new ClicheTextLine(properties, text, dw == 1));
                }
            }
            NodeList footerNodes = doc.getElementsByTagName("footer");
            for (int i = 0; i < footerNodes.getLength(); i++) {
                Element el = (Element) footerNodes.item(i);
                String type = el.getAttribute("type");
                if (type.equals("text")) {
                    int num = Integer.parseInt(el.getAttribute("num"));
                    int dw = Integer.parseInt(el.getAttribute("dw"));
                    String text = el.getAttribute("text");
                    setFooterLine(num, new ClicheTextLine(properties, text, dw == 1));
                }
            }

        } catch (Exception e) {

        }
    }

    @Override
    public void save() {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document xmldoc = docBuilder.newDocument();
            Element root = xmldoc.createElement("cliche");

            xmldoc.appendChild(root);
            Element el;
            {
                // Footer elements are written before header elements. num counts only text lines,
                // and a line of any other type becomes an element with no attributes, which load
                // skips.
                int i = 0;
                for (ClicheLine line : footer) {
                    el = xmldoc.createElement("footer");
                    if (line instanceof ClicheTextLine) {
                        el.setAttribute("type", "text");
                        el.setAttribute("dw", ((ClicheTextLine) line).getDoubleWidth() ? "1" : "0");
                        el.setAttribute("text", ((ClicheTextLine) line).getText());
                        el.setAttribute("num", String.valueOf(i));
                        i++;
                    }
                    root.appendChild(el);
                }
            }
            {
                int i = 0;
                for (ClicheLine line : header) {
                    el = xmldoc.createElement("header");
                    if (line instanceof ClicheTextLine) {
                        el.setAttribute("type", "text");
                        el.setAttribute("dw", ((ClicheTextLine) line).getDoubleWidth() ? "1" : "0");
                        el.setAttribute("text", ((ClicheTextLine) line).getText());
                        el.setAttribute("num", String.valueOf(i));
                        i++;
                    }
                    root.appendChild(el);
                }
            }

            // Same path rule as clicheFile.
            String clicheFile = "atol_cliche.xml";
            {
                String propDir = System.getProperty("properties.dir");
                if (propDir != null && !propDir.isEmpty()) {
                    clicheFile = propDir + File.separator + clicheFile;
                }
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(javax.xml.transform.OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
            // Indents nested elements by two spaces.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            DOMSource domSource = new DOMSource(xmldoc);
            StreamResult result = new StreamResult(new File(clicheFile));
            transformer.transform(domSource, result);
        } catch (Exception e) {

        }
    }

    @Override
    public boolean isUsingAutoCliche() {
        return false;
    }
}
