package alrorio.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import alrorio.feeding.Hub;

/**
 * A level: its graphic elements, loaded from a content file, and its game logic.
 *
 * Content files (assets/levels/NAME.xml) hold one tag per element, in drawing order:
 * sprite (name, file, frames, row = frames in a row) or text (name, text, size, font, align),
 * both with x, y, color (AARRGGBB hex) and visible.
 */
public abstract class BaseGameLevel {
	protected HashMap<String, GraphicElement> mGraphicElements = new HashMap<String, GraphicElement>();
	protected GraphicElement[] mGraphicElementsArray = new GraphicElement[0];
	protected boolean mContLoaded = false;

	public abstract void afterContLoad();

	public abstract void draw(Canvas canvas);

	public abstract boolean handle(GameProcessor.ControlMessage msg);

	public abstract void process(float timeQuant);

	public abstract void init();

	public void load(String file) throws XmlPullParserException {
		load(file, null);
	}

	// Loads only the elements named in names (all of them when names is null).
	public void load(String file, String[] names) throws XmlPullParserException {
		try {
			InputStream in = Hub.MainContext.getAssets().open(file);
			XmlPullParser xp = Xml.newPullParser();
			xp.setInput(in, "UTF-8");
			for (int ev = xp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xp.next()) {
				if (ev != XmlPullParser.START_TAG)
					continue;
				String name = xp.getAttributeValue(null, "name");
				if (name == null || (names != null && !Arrays.asList(names).contains(name)))
					continue;
				GraphicElement e = null;
				if (xp.getName().equals("sprite")) {
					int frames = attr(xp, "frames", 1);
					e = new Sprite(name, xp.getAttributeValue(null, "file"), frames,
							attr(xp, "row", frames), false, true);
				} else if (xp.getName().equals("text")) {
					String text = xp.getAttributeValue(null, "text");
					Text t = new Text(name, text == null ? "" : text);
					t.setFontSize(attr(xp, "size", 16));
					if (xp.getAttributeValue(null, "font") != null)
						t.setFontFromAsset(xp.getAttributeValue(null, "font"));
					if ("center".equals(xp.getAttributeValue(null, "align")))
						t.getPaint().setTextAlign(Paint.Align.CENTER);
					e = t;
				}
				if (e == null)
					continue;
				e.setPos(attr(xp, "x", 0), attr(xp, "y", 0));
				String color = xp.getAttributeValue(null, "color");
				if (color != null) {
					long c = Long.parseLong(color, 16);
					e.setColor(((c >> 24) & 255) / 255f, ((c >> 16) & 255) / 255f,
							((c >> 8) & 255) / 255f, (c & 255) / 255f);
				}
				e.setVisible(!"false".equals(xp.getAttributeValue(null, "visible")));
				addElement(e);
			}
			in.close();
		} catch (java.io.IOException e) {
			throw new XmlPullParserException("Can't read " + file + ": " + e.getMessage());
		}
	}

	private static int attr(XmlPullParser xp, String name, int def) {
		String v = xp.getAttributeValue(null, name);
		return v == null ? def : Integer.parseInt(v);
	}

	public GraphicElement getElement(String name) {
		return mGraphicElements.get(name);
	}

	public void addElement(GraphicElement e) {
		mGraphicElements.put(e.getName(), e);
		ArrayList<GraphicElement> list = new ArrayList<GraphicElement>(Arrays.asList(mGraphicElementsArray));
		list.add(e);
		mGraphicElementsArray = list.toArray(new GraphicElement[list.size()]);
	}

	// Advances every element, hidden ones too, then draws the visible ones.
	public void drawAll(Canvas canvas) {
		for (GraphicElement e : mGraphicElementsArray) {
			e.processBase(Hub.TimeQuantum);
			e.draw(canvas);
		}
	}

	public Object getSaveData() {
		return null;
	}

	public void loadData(Object data) {
	}

	// Leaving the level: its tasks end and its content is dropped, to be loaded again.
	public void done() {
		Hub.CallManager.killAllObjectTasks(this);
		mGraphicElements.clear();
		mGraphicElementsArray = new GraphicElement[0];
		mContLoaded = false;
	}
}
