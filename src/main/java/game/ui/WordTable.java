/*
 * Loads the word file for the current language as UTF-8 and splits it into lines at newline
 * characters. It then splits each line at commas into a table with one row per line. The column
 * count depends on Mid.language: four for languages 0 and 2, three for 1, 3 and 4.
 */
package game.ui;

import java.util.Vector;

import z.playw.InsultBox.Mid;

public final class WordTable
{
    private Vector words; // of String
    private String currentLine;
    public String[][] table;
    public int columnCount;
    
    public WordTable() 
    {
        this.words = new Vector();
        
        //导入并处理文本文档
        try
        {
            byte[] bytes = Resources.getInstance().loadBytes("word"+Mid.languageSuffixes[Mid.language]+".dat");
            int nextWordPosition = 0;
            String text = new String(bytes, "UTF-8");
            while(text.indexOf("\n", nextWordPosition)!=-1)
            {
                words.addElement(text.substring(nextWordPosition, text.indexOf("\n", nextWordPosition)));
                nextWordPosition = text.indexOf("\n", nextWordPosition)+1;
            }
            // Keeps a final line that has no trailing newline.
            if(nextWordPosition < text.length())
            {
                words.addElement(text.substring(nextWordPosition));
            }
            //文件是UTF-8编码
            System.gc();
        }
        catch (Exception e){e.printStackTrace();}
        
        // Any other language value leaves columnCount at 0, so every row is empty.
        switch(Mid.language)
        {
            case 0:
            case 2:
                this.columnCount = 4;
                break;
            case 1:
            case 3:
            case 4:
                this.columnCount = 3;
                break;
        }
        
        // If loading throws, words stays empty and the table has zero rows.
        table = new String[words.size()][columnCount];
        for (int row = 0; row < words.size(); ++row) 
        {
            this.currentLine =(String) words.elementAt(row);
            int lastDelimiter = 0;
            int nextDelimiter = this.currentLine.indexOf(",");
            // For "a,b,c" with three columns, "a" ends at the first comma, "b" at the second, and
            // once nextDelimiter is -1, "c" takes the rest of the line.
            for (int col = 0; col < columnCount; ++col) {
                if (nextDelimiter == (-1)) {
                    table[row][col] = this.currentLine.substring(lastDelimiter, this.currentLine.length());
                } else {
                    table[row][col] = this.currentLine.substring(lastDelimiter, nextDelimiter);
                }
                lastDelimiter = nextDelimiter + 1;
                nextDelimiter = this.currentLine.indexOf(",", lastDelimiter);
            }
        }
        // Frees the line list once the table is built.
        words = null;
    }
}
