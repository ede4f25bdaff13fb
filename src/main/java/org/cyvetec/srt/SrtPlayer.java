package org.cyvetec.srt;

import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;

public class SrtPlayer {

	private JButton play;
	private JButton jump;
	
	private JTextField field;
	private JSlider slider;
	private TimeUpdater updater;
	
	public volatile boolean isactive; 
	private long current,previous,currposition;
	private JLabel label;
	private Vector<SrtEntry> entries;
	private int currIndex;
	
	public SrtPlayer(JTextField field,JButton play, JButton jump, JSlider slider, JLabel label,Vector<SrtEntry> entries) {
		this.entries=entries;
		this.label=label;
		this.slider=slider;
		this.field=field;
		this.play=play;
		this.jump=jump;
		currIndex=0;
		currposition=0;
		isactive=false;
		updater=new TimeUpdater();
		updater.start();
	}
	
	protected void jump(String toPosition) {
		// Reads fixed offsets, so the text must be HH:MM:SS,mmm. For example 01:02:03,450 gives
		// 3600000+120000+3000+450 = 3723450 ms.
		long h=Long.parseLong(toPosition.substring(0, 2)) * 3600000 ;
		long m=Long.parseLong(toPosition.substring(3, 5)) * 60000  ;
		long s=Long.parseLong(toPosition.substring(6, 8)) * 1000;
		currposition=h+m+s+Long.parseLong(toPosition.replaceAll(".*,", ""));
		// The slider counts whole seconds, so 3723450 ms becomes 3723.
		int seconds=(int) (currposition/1000);
		slider.setValue(seconds);
	}

	protected void jump(Long millis) {
		// The player's own slider updates land in the current second, so only a move to another
		// second seeks.
		if(millis/1000!=currposition/1000) {
			this.currposition=millis;
			setTime(millis);
		}
	}


	protected void click() {	
		if(isactive) {
			isactive=false;
			play.setText("Play");
			jump.setEnabled(true);
			field.setEditable(true);
		}else {	
			play.setText("Pause");
			jump.setEnabled(false);
			field.setEditable(false);
			
			// Both samples start at now, so the first tick on resume adds zero and the paused time
			// is skipped.
			previous=System.currentTimeMillis();
			current=previous;
			isactive=true;
		}		
	}
	
	private void setTime(Long millis) {
		int h=(int) (millis/3600000);
		int m=(int) ((millis-(h*3600000))/60000);
		int s=(int) ((millis-(h*3600000)-(m*60000))/1000);
		int ms=(int) (millis-(h*3600000)-(m*60000)-(s*1000));
		
		String hstr= (h<10) ? "0"+h :String.valueOf(h);
		String mstr=(m<10)? "0"+m :String.valueOf(m);
		String sstr=(s<10)? "0"+s :String.valueOf(s);	
		String msstr="";
		// Pads milliseconds to three digits, e.g. 5 becomes 005 and 45 becomes 045.
		if(ms<100 && ms>9) {
			msstr="0";
		}else if(ms<10) {
			msstr="00";
		}
		msstr=msstr+String.valueOf(ms);
		field.setText(hstr+":"+mstr+":"+sstr+","+msstr);
		int seconds=(int) (millis/1000);
		slider.setValue(seconds);
	}
	
	public void resetCurrIndex() {
		label.setText("");
		currIndex=0;
		int size=entries.size();
		for (int i = 0; i < size; i++) {
			SrtEntry e=entries.get(i);
			// Each entry that has ended moves the index past it, so after a seek either way playback
			// goes on from the next cue. It stays on the last entry.
			if(currposition>=e.end && i+1<size) {
				currIndex=i+1;
			}
			// A cue matches only strictly inside its bounds. The last matching entry wins, and the
			// label stays empty if none match.
			if(currposition>e.start && currposition<e.end) {
				currIndex=i;
				label.setText(e.text);
			}
		}
	}

	class TimeUpdater extends Thread{
		private long start,end;
		
		@Override
		public void run() {
			while(true) {
				if(isactive) {
					// Playback advances by the wall-clock gap between the two previous samples.
					currposition+=current-previous;
					previous=current;
					current=System.currentTimeMillis();
					try {
						// The label and slider are set on the event dispatch thread, so no paint
						// sees the label between its clearing and its new text.
						java.awt.EventQueue.invokeAndWait(new Runnable() {
							public void run() {
								setTime(currposition);
								setLabel(currposition);
							}
						});
						Thread.sleep(127);
					} catch (Exception e) {
					}
				}
			}
		}
	
		private void setLabel(long pos) {
			// Nothing loaded, or fewer cues than the index reached: the label is left alone.
			if(currIndex>=entries.size()) {
				return;
			}
			SrtEntry entry=entries.get(currIndex);
			start=entry.start;
						
			if(pos>end) {
				label.setText("");
			}
			
			// Once the position passes the cue start, its text is shown and the index moves on. It
			// stays on the last entry.
			if(pos>start) {
				label.setText(entry.text);
				end=entry.end;
				if(currIndex+1<entries.size()) {
					currIndex++;
				}
			}
		}
	}
}
