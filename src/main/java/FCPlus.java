/*
 * Compares two text files line by line in a Swing window and lists every line number where they
 * differ. Files arrive by drag-and-drop onto two FileDropPanel instances or as command-line paths.
 * runCompare reads both files through readFileSafely, which falls back across several character
 * sets, optionally trims each line with trimAll, and writes a report into resultArea. When
 * auto-close mode is set and no differences are found, startAutoCloseTimer counts down and
 * disposes the window. The mode must be set before runCompare runs, because runCompare reads the
 * flag only at the end of a comparison.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;

public class FCPlus extends JFrame {
    private static final long serialVersionUID = 1L;
    
    /**
     * The two panels hold the chosen files; runCompare treats A as the source side and B as the
     * target side of each report row.
     */
    private FileDropPanel panelA;
    private FileDropPanel panelB;
    private JCheckBox chkIgnoreSpace;
    private JTextArea resultArea;
    
    /** 無差分時に自動終了するモードか */
    private boolean autoCloseMode = false;

    public FCPlus() {
        setTitle("FC-Plus - テキストファイル差分比較ツール");
        setSize(700, 550);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        setLayout(new BorderLayout(5, 5));

        // ===================================
        // 上部：ドラッグ＆ドロップエリア
        // ===================================
        JPanel dropGroupPanel = new JPanel(new GridLayout(1, 2, 5, 5));
        panelA = new FileDropPanel("テキストファイル A (比較元)");
        panelB = new FileDropPanel("テキストファイル B (比較先)");
        
        dropGroupPanel.add(panelA);
        dropGroupPanel.add(panelB);

        // ===================================
        // 中部：オプションと実行ボタン
        // ===================================
        chkIgnoreSpace = new JCheckBox("前後の空白（全角・半角）および改行の違いを無視する", false);
        
        JButton compareButton = new JButton("テキスト差分を比較する");
        compareButton.setFont(new Font("SansSerif", Font.BOLD, 14));
        // The listener runs on the Swing event thread, so reading and comparing large files blocks
        // the window until the report is written.
        compareButton.addActionListener(e -> runCompare());

        JPanel optionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        optionPanel.add(chkIgnoreSpace);

        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.add(dropGroupPanel, BorderLayout.CENTER);
        centerPanel.add(optionPanel, BorderLayout.SOUTH);

        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.add(centerPanel, BorderLayout.CENTER);
        buttonPanel.add(compareButton, BorderLayout.SOUTH);

        // ===================================
        // 下部：結果表示エリア
        // ===================================
        resultArea = new JTextArea();
        resultArea.setEditable(false);
        resultArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        
        JScrollPane scrollPane = new JScrollPane(resultArea);
        scrollPane.setBorder(BorderFactory.createTitledBorder("比較結果"));

        // レイアウト追加
        add(buttonPanel, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * 文字列の前後から全角・半角の空白、およびタブや改行をトリムする
     */
    private String trimAll(String str) {
        if (str == null) return "";
        return str.replaceAll("^[\\s\u3000]+|[\\s\u3000]+$", "");
    }

    /**
     * 文字コードのエンコードを考慮しテキストファイルを行ごとのリストで読み込む
     */
    private List<String> readFileSafely(File file) throws Exception {
        // Order matters: the stricter decoders are tried first, and ISO-8859-1 maps every byte to
        // a character, so it accepts content that the earlier ones reject.
        String[] charsets = { "UTF-8", "MS932", "SJIS", "ISO-8859-1" };
        
        for (String csName : charsets) {
            try {
                Charset charset = Charset.forName(csName);
                CharsetDecoder decoder = charset.newDecoder();
                // 不正なバイト列では例外を発生させ、次の文字コードを試す
                decoder.onMalformedInput(CodingErrorAction.REPORT);
                decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
                
                List<String> lines = new ArrayList<>();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file), decoder))) {
                    String line;
                    // readLine splits on \n, \r or \r\n and drops the terminator, so files that
                    // differ only in line-ending style yield equal lines whether or not the option
                    // is set.
                    while ((line = reader.readLine()) != null) {
                        // A UTF-8 byte-order mark decodes as U+FEFF at the start; it is not text.
                        if (lines.isEmpty() && line.startsWith("\uFEFF")) line = line.substring(1);
                        lines.add(line);
                    }
                }
                // Each attempt builds its own list, so a decoding failure partway through discards
                // the partial result instead of mixing charsets.
                return lines;
            } catch (Exception e) {
                // 続くエンコードを試す
            }
        }
        // Any exception, including one from a missing or unreadable file, moves the loop on to the
        // next charset, so this throw is reached only after every attempt has failed. runCompare
        // shows this message.
        throw new RuntimeException("ファイルの読み込みに失敗しました。");
    }

    /**
     * 差分の比較処理を実行
     */
    public void runCompare() {
        File fileA = panelA.getSelectedFile();
        File fileB = panelB.getSelectedFile();

        if (fileA == null || fileB == null) {
            JOptionPane.showMessageDialog(this, 
                "ファイル A と ファイル B の両方を指定してください。", 
                "警告", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // 同一ファイルを選択していないかチェック
        try {
            // Canonical paths resolve relative segments and symbolic links, so two spellings of
            // the same file are still caught; if resolution throws, the check is skipped and the
            // comparison proceeds.
            if (fileA.getCanonicalPath().equals(fileB.getCanonicalPath())) {
                JOptionPane.showMessageDialog(this, 
                    "同じファイルが選択されています。\n異なるファイルを選択してください。", 
                    "同一ファイル検出", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
        } catch (Exception e) {
            // ignore canonical path exception
        }

        try {
            List<String> linesA = readFileSafely(fileA);
            List<String> linesB = readFileSafely(fileB);
            boolean isIgnoreSpace = chkIgnoreSpace.isSelected();

            StringBuilder result = new StringBuilder();
            result.append(String.format("ファイルA: %s (%d 行)\n", fileA.getName(), linesA.size()));
            result.append(String.format("ファイルB: %s (%d 行)\n", fileB.getName(), linesB.size()));
            result.append(String.format("オプション: [空白無視: %s]\n", isIgnoreSpace ? "ON" : "OFF"));
            result.append("--------------------------------------------------\n");

            // Lines are paired by index, not aligned, so one line inserted in B makes every later
            // line differ. Example: A with 3 lines and B with 5 gives maxLines 5, and rows 4 and 5
            // compare the placeholder against B's lines, adding at least 2 to diffCount.
            int maxLines = Math.max(linesA.size(), linesB.size());
            int diffCount = 0;

            for (int i = 0; i < maxLines; i++) {
                String lineA = (i < linesA.size()) ? linesA.get(i) : "[行なし]";
                String lineB = (i < linesB.size()) ? linesB.get(i) : "[行なし]";

                // Only the compared copies are trimmed; the report prints the untrimmed lines so
                // the real whitespace stays visible.
                String cmpA = isIgnoreSpace ? trimAll(lineA) : lineA;
                String cmpB = isIgnoreSpace ? trimAll(lineB) : lineB;

                if (!cmpA.equals(cmpB)) {
                    diffCount++;
                    result.append(String.format("行 %d:\n", (i + 1)));
                    result.append(String.format("  A: %s\n", lineA));
                    result.append(String.format("  B: %s\n", lineB));
                }
            }

            if (diffCount == 0) {
                result.append("差分はありません。完全に一致しています。\n");
                resultArea.setText(result.toString());
                
                // Auto-close applies only when there are zero differences; any mismatch leaves the
                // window open in either mode.
                if (autoCloseMode) {
                    startAutoCloseTimer(result.toString());
                }
            } else {
                result.append("--------------------------------------------------\n");
                result.append(String.format("合計 %d 箇所の差分が見つかりました。\n", diffCount));
                resultArea.setText(result.toString());
            }
        } catch (Exception ex) {
            // This also catches the RuntimeException from readFileSafely, and the error message
            // replaces any partial report.
            resultArea.setText("ファイル読み込みエラー: " + ex.getMessage());
        }
    }

    /**
     * 5秒カウントダウンして自動終了するタイマーを開始する
     */
    private void startAutoCloseTimer(String baseResultText) {
        // A one-element array lets the listener lambda decrement the counter, since captured
        // locals must be effectively final.
        final int[] secondsLeft = { 5 };
        
        // Swing's Timer uses its delay as the initial delay too. Trace: the manual call shows 5
        // and drops the counter to 4; the ticks at 1 to 4 seconds show 4, 3, 2 and 1; the tick at
        // 5 seconds finds 0, stops the timer and disposes the window.
        Timer timer = new Timer(1000, null);
        // The listener ignores its event argument, so the manual call with a null event works the
        // same as a real tick.
        timer.addActionListener(e -> {
            if (secondsLeft[0] > 0) {
                resultArea.setText(baseResultText + "\n" +
                    String.format("※差分がないため、%d 秒後に自動終了します...", secondsLeft[0]));
                secondsLeft[0]--;
            } else {
                timer.stop();
                dispose(); // ウィンドウだけを閉じる
            }
        });
        
        // 最初のメッセージを即座に更新するためにタイマーを手動キック
        timer.getActionListeners()[0].actionPerformed(null);
        timer.start();
    }

    public void setAutoCloseMode(boolean autoCloseMode) {
        this.autoCloseMode = autoCloseMode;
    }

    public static void main(String[] args) {
        // The frame is built and shown on the event thread before the arguments are parsed, so it
        // appears even when no paths are given.
        SwingUtilities.invokeLater(() -> {
            FCPlus app = new FCPlus();
            app.setVisible(true);

            // 引数 args を解析
            List<File> files = new ArrayList<>();
            boolean autoClose = false;

            for (String arg : args) {
                // Flags are matched case-insensitively anywhere in the list, and every other
                // argument is taken as a path. For example, "a.txt /AC b.txt" turns on auto-close
                // and compares a.txt with b.txt.
                if (arg.equalsIgnoreCase("/autoclose") || arg.equalsIgnoreCase("/ac") || arg.equalsIgnoreCase("-ac")) {
                    autoClose = true;
                } else {
                    files.add(new File(arg));
                }
            }

            // This must come before runCompare below, which checks the flag when it finds no
            // differences.
            app.setAutoCloseMode(autoClose);

            // ファイルが2つあれば自動でセットして比較実行
            if (files.size() >= 1) {
                app.panelA.setSelectedFile(files.get(0));
            }
            // Paths beyond the second are ignored. With only one path, panel A is filled and no
            // comparison runs.
            if (files.size() >= 2) {
                app.panelB.setSelectedFile(files.get(1));
                app.runCompare();
            }
        });
    }

    /**
     * ドラッグ＆ドロップを受け付けるパネルクラス
     */
    static class FileDropPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        private File selectedFile;
        private JLabel statusLabel;

        public FileDropPanel(String title) {
            setBorder(BorderFactory.createTitledBorder(title));
            setLayout(new BorderLayout());
            setPreferredSize(new Dimension(300, 100));
            
            statusLabel = new JLabel("ここにファイルをドロップ", SwingConstants.CENTER);
            add(statusLabel, BorderLayout.CENTER);

            // ドラッグ＆ドロップのサポート
            setTransferHandler(new TransferHandler() {
                private static final long serialVersionUID = 1L;

                @Override
                public boolean canImport(TransferSupport support) {
                    // Only drags that carry a file list are accepted; dropped text and other
                    // flavors are refused.
                    return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
                }

                @Override
                public boolean importData(TransferSupport support) {
                    try {
                        @SuppressWarnings("unchecked")
                        List<File> files = (List<File>) support.getTransferable()
                                .getTransferData(DataFlavor.javaFileListFlavor);
                        // An empty list rejects the drop. When several files are dropped, only the
                        // first one is used.
                        if (files.isEmpty()) return false;
                        
                        // 最初のファイルを採用
                        setSelectedFile(files.get(0));
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            });
        }

        public void setSelectedFile(File file) {
            // A null argument changes nothing. A path that does not exist updates the label but
            // keeps the previous selection, so getSelectedFile still returns the earlier file, or
            // null if none was chosen.
            if (file != null && file.exists()) {
                this.selectedFile = file;
                statusLabel.setText("選択: " + file.getName());
            } else if (file != null) {
                statusLabel.setText("※ファイルが存在しません");
            }
        }

        public File getSelectedFile() {
            return selectedFile;
        }
    }
}
