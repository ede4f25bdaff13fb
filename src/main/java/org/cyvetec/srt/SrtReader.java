/*
 * A Swing window that lets the user pick a subtitle file, parses it into SrtEntry cues in one
 * shared Vector, and passes that Vector to an SrtPlayer together with the time field, slider,
 * buttons and label. Because the player keeps the Vector reference, loading refills it in place
 * rather than replacing it. Slider values are whole seconds, and the slider's maximum comes from
 * the latest cue end. Jumps and slider moves act only once the loaded flag is set. The Play button
 * tries a load first if nothing is loaded.
 */
package org.cyvetec.srt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SrtReader extends JFrame {

    /**
     * The player is given this same Vector. It must be cleared and refilled in place, because
     * assigning a new Vector would leave the player reading the old one.
     */
    private Vector<SrtEntry> entries = new Vector<>();
    /**
     * It is set true only after a file has been read with no outer exception. It is never set back
     * to false, so a later failed load leaves it true while entries has already been cleared.
     */
    private boolean loaded = false;

    private SrtPlayer player;

    /**
     * The components must exist before the player is built, because it receives them. The
     * SrtPlayer constructor also starts its timer thread.
     */
    public SrtReader() {
        initComponents();
        player = new SrtPlayer(field_time, button_play, button_jump,
                slider, subtitles, entries);
    }

    private JPanel basePanel;
    private JButton button_jump;
    private JButton button_load;
    private JButton button_open;
    private JButton button_play;
    private JTextField field_path;
    private JTextField field_time;
    private JSlider slider;
    private JLabel subtitles;

    /**
     * Creates the widgets and wires each listener to its handler. It then lays out the path row
     * and the playback row around the subtitle label, and packs the frame to its preferred size.
     */
    private void initComponents() {

        basePanel = new JPanel();
        subtitles = new JLabel();
        field_path = new JTextField();
        button_play = new JButton();
        button_load = new JButton();
        button_open = new JButton();
        button_jump = new JButton();
        field_time = new JTextField();
        slider = new JSlider();

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        subtitles.setFont(new Font("Comic Sans MS", Font.PLAIN, 18)); 
        subtitles.setHorizontalAlignment(SwingConstants.CENTER);
        // The HTML markup matches the html-wrapped cue texts that load builds, so the label
        // renders their line breaks the same way.
        subtitles.setText("<html><b>Subtitles</b></html>");  
        subtitles.setBorder(BorderFactory.createLineBorder(Color.BLACK));

        button_play.setText("Play");
        button_play.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                button_playActionPerformed(evt);
            }
        });

        button_load.setText("Load");
        button_load.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                button_loadActionPerformed(evt);
            }
        });

        button_open.setText("Open");
        button_open.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                button_openActionPerformed(evt);
            }
        });

        button_jump.setText("Jump");
        button_jump.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                button_jumpActionPerformed(evt);
            }
        });

        field_time.setHorizontalAlignment(JTextField.CENTER);
        // This starting text has the HH:MM:SS,mmm shape that the jump handler checks for.
        field_time.setText("00:00:00,000");
        field_time.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                field_timeActionPerformed(evt);
            }
        });

        // This value is set before the change listener below is attached, so it triggers no
        // handler.
        slider.setValue(0);
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                sliderStateChanged(evt);
            }
        });

        GroupLayout basePanelLayout = new GroupLayout(basePanel);
        basePanel.setLayout(basePanelLayout);
        // A maximum of Short.MAX_VALUE lets the field, slider and subtitle label stretch with the
        // window.
        basePanelLayout.setHorizontalGroup(
                basePanelLayout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(
                                basePanelLayout
                                        .createSequentialGroup()
                                        .addComponent(button_open)
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(field_path, GroupLayout.DEFAULT_SIZE, 694,
                                                Short.MAX_VALUE)
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(button_load))
                        .addGroup(
                                basePanelLayout
                                        .createSequentialGroup()
                                        .addComponent(button_play)
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(button_jump)
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(field_time, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(slider, GroupLayout.DEFAULT_SIZE, 612, Short.MAX_VALUE))
                        .addComponent(subtitles, GroupLayout.DEFAULT_SIZE, 820, Short.MAX_VALUE));
        // Vertically, the path row comes first, then the subtitle label takes the spare height,
        // then the playback row. Components within each row share a baseline.
        basePanelLayout
                .setVerticalGroup(basePanelLayout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(
                                basePanelLayout
                                        .createSequentialGroup()
                                        .addGroup(
                                                basePanelLayout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.BASELINE)
                                                        .addComponent(
                                                                button_open)
                                                        .addComponent(
                                                                field_path, GroupLayout.PREFERRED_SIZE,
                                                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(
                                                                button_load))
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(subtitles, GroupLayout.DEFAULT_SIZE, 156,
                                                Short.MAX_VALUE)
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(
                                                basePanelLayout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.TRAILING)
                                                        .addGroup(
                                                                basePanelLayout
                                                                        .createParallelGroup(
                                                                                GroupLayout.Alignment.BASELINE)
                                                                        .addComponent(
                                                                                button_play)
                                                                        .addComponent(
                                                                                button_jump)
                                                                        .addComponent(
                                                                                field_time,
                                                                                GroupLayout.PREFERRED_SIZE,
                                                                                GroupLayout.DEFAULT_SIZE,
                                                                                GroupLayout.PREFERRED_SIZE))
                                                        .addComponent(slider,
                                                                GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE))));

        // The content pane holds only basePanel, stretched in both directions.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);

        layout.setHorizontalGroup(layout.createParallelGroup(
                GroupLayout.Alignment.LEADING).addComponent(basePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                        Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(
                GroupLayout.Alignment.LEADING).addComponent(basePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                        Short.MAX_VALUE));

        // pack gives the frame its size here, and main relies on that size to centre the window.
        pack();
    }

    // open an srt file
    private void button_openActionPerformed(ActionEvent evt) {		
        // Nothing is read yet; the chosen path only fills the field until Load or Play calls load.
        JFileChooser fc=new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int res=fc.showOpenDialog(null);
        if(res==JFileChooser.APPROVE_OPTION) {
            // A cancelled dialog leaves the path field unchanged.
            field_path.setText(fc.getSelectedFile().getAbsolutePath());
        }
    }

    // load the file chosen with the open button
    private void button_loadActionPerformed(java.awt.event.ActionEvent evt) {
        load();
    }


    // play button methods
    private void button_playActionPerformed(ActionEvent evt) {
        if(!loaded)	{
            // If this load fails, loaded stays false, but click below still toggles playback over
            // whatever entries holds.
            load();
        }
        player.click();
    }

    // jump button: get text from the textfield and set slider to desired time
    private void button_jumpActionPerformed(ActionEvent evt) {
        if(loaded) {
            String currValue=field_time.getText();
            // Only the shape is checked. Each dot matches any character, and with no end anchor,
            // text after the milliseconds also passes.
            if(currValue.matches("^..:..:..,...")) {
                // For example, 01:02:03,450 gives 3600000 + 120000 + 3000 + 450 = 3723450 ms and
                // slider value 3723. Setting the slider fires sliderStateChanged, but its seek
                // lands in the same second and so keeps the milliseconds.
                player.jump(currValue);
                // The cue index is recomputed for the new position so the label shows the cue that
                // position falls in.
                player.resetCurrIndex();
            }else {
                // Text of the wrong shape resets the field and slider to zero. If the slider value
                // actually changes, its listener seeks the player to 0 ms.
                field_time.setText("00:00:00,000");
                slider.setValue(0);
            }
        }
    }

    // slider change state 
    private void sliderStateChanged(ChangeEvent evt) {
        if(loaded) {
            // The slider holds seconds, so a value of 75 seeks to 75000 ms. The multiplication is
            // done in int before boxing to Long.
            player.jump(Long.valueOf(slider.getValue()*1000));
            // This runs on every change event, including those caused by the player's own slider
            // updates during playback.
            player.resetCurrIndex();
        }
    }

    // enter in the time field toggles play/pause
    private void field_timeActionPerformed(ActionEvent evt) {
        // Unlike the Play button, this attempts no load first.
        player.click();
    }

    // load the srt file and fill the entries list
    private void load() {
        // entries is cleared before the existence check, so a missing file leaves the player with
        // an empty list.
        entries.clear();
        String filename=field_path.getText();
        File srtfile=new File(filename);
        if(srtfile.exists()) {
            // try-with-resources closes the reader even when an exception ends the read.
            try (BufferedReader reader=new BufferedReader(new FileReader(srtfile))) {
                String line=reader.readLine();

                // The latest end time seen; it sets the slider range after reading, and stays 0 if
                // no cue parses.
                long maximum=0;
                while(line!=null) {
                    // matches() tests the whole line, so only a line made entirely of digits
                    // counts as a cue number. Blank lines fall to the else branch.
                    if(line.matches("^[\\d]+") ) {
                        try {
                            SrtEntry entry=new SrtEntry();
                            String time=reader.readLine();
                            // Any lines between the cue number and the first timestamp-shaped line
                            // are skipped.
                            while(time!=null && !(time.matches("^[0-9]{1,2}:[0-9]{1,2}:[0-9]{1,2},[0-9]+.*"))) {
                                time=reader.readLine();
                            }
                            // end of file reached without a time line
                            if(time==null) {
                                // This break leaves the outer reading loop. The slider range is
                                // still set from the cues read so far, and loaded becomes true.
                                break;
                            }

                            // With no arrow, exts[1] throws and the catch drops this cue. line
                            // still holds the number line, so the next pass searches onward from
                            // the current reader position.
                            String[] exts=time.split("-->");  
                            String start=exts[0].trim();
                            String end=exts[1].trim();

                            String text="<html>";
                            // Text runs up to the next all-digit line or the end of file. That
                            // line is left in line, so the outer loop handles it without another
                            // read. Blank separator lines become extra <br/> tags.
                            line=reader.readLine();
                            while(line!=null && !line.matches("^[\\d]+") ) {
                                text+=line+"<br/>";
                                line=reader.readLine();
                            }
                            entry.text=text+"</html>";

                            // For 00:01:02,500 the tokens are 00, 01 and 02,500. That gives 0 +
                            // 60000 + 2000 + 500 = 62500 ms.
                            String[] tokens=start.split(":");
                            long h=Long.parseLong(tokens[0]) * 3600000 ;
                            long m=Long.parseLong(tokens[1]) * 60000  ;
                            long s=Long.parseLong(tokens[2].replaceAll(",.*", "")) * 1000;		
                            entry.start=h + m + s + Long.parseLong(tokens[2].replaceAll(".*,", ""));

                            // The end time is parsed the same way. Extra colon-separated text
                            // after it would shift the tokens and land in the catch below.
                            tokens=end.split(":");
                            h=Long.parseLong(tokens[0]) * 3600000 ;
                            m=Long.parseLong(tokens[1]) * 60000  ;
                            s=Long.parseLong(tokens[2].replaceAll(",.*", "")) * 1000;		
                            entry.end=h + m + s + Long.parseLong(tokens[2].replaceAll(".*,", ""));
                            // The slider range has to cover the latest end, not just the last
                            // cue's end.
                            if(entry.end > maximum) {
                                maximum=entry.end;
                            }
                            // Cues are kept in file order; nothing here sorts them.
                            entries.add(entry);	
                        } catch(Exception e) {
                            // skip entries that cannot be parsed
                        }
                    }else {
                        // Only this branch advances the reader itself; the cue-number branch reads
                        // ahead on its own.
                        line=reader.readLine();
                    }
                }
                // The maximum is in whole seconds, so an end of 3725250 ms gives 3725, and any
                // trailing milliseconds are dropped.
                int last=(int) (maximum/1000);
                slider.setMaximum(last);  		
                loaded=true;
            } catch (Exception e) {
                e.printStackTrace();
                // Read or I/O failures reach here, after entries was cleared and any cues before
                // the failure were added. loaded keeps its earlier value.
                JOptionPane.showMessageDialog(null, "Unable to open the Subtitle file. Try another file format" );
            }
        }else {
            JOptionPane.showMessageDialog(null, "Unable to open the Subtitle file. Try another file format" );
        }	
    }

    public static void main(String args[]) {

        // The frame is built and shown on the event dispatch thread, as Swing requires.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                SrtReader reader=new SrtReader();					
                reader.setTitle("SRT - Subtitle Player");	
                Dimension d =Toolkit.getDefaultToolkit().getScreenSize();
                // The frame is centred using the size from pack. For example, a 1920-wide screen
                // and an 840-wide frame give x = 540.
                int x=d.width/2 - reader.getWidth()/2;
                int y=d.height/2 - reader.getHeight()/2;
                reader.setLocation(x,y);				
                reader.setVisible(true);
            }
        });
    }

}
