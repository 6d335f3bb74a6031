/*
 * Builds a picker panel that reads a phonetic symbol catalog from a JSON file and shows its
 * symbols as buttons; tapping one passes that symbol's insert text to the select callback. The
 * constructor builds a header with a close button, one button per notation system, a search field
 * and font-size controls, followed by a scroll area. drawCharts rebuilds the scroll area's content
 * from scratch on every change. The chosen system and scale live in one-element arrays shared by
 * the lambdas, and the search text lives in query; each control updates its state and then runs
 * the same draw runnable. Compact mode hides search and size controls and lists symbols by section
 * only.
 */
package org.solmerix.phoneticipa;

import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlusPanel extends LinearLayout {

    private final Consumer<String> select;
    /**
     * When true, search and size controls are hidden and drawCharts skips the matrix tables.
     */
    private final boolean compact;
    /**
     * Compared untrimmed in drawCharts, so a whitespace-only query hides the tables while
     * matchesQuery still lets every entry through.
     */
    private String query = "";

    /**
     * Throws before any view is drawn if the catalog file is missing or unreadable, or if an entry
     * lacks an id.
     */
    PlusPanel(Context context, File assets, boolean compact, Consumer<String> select, Runnable toKeyboard) throws Exception {
        super(context); this.select=select; this.compact=compact;
        setOrientation(VERTICAL); setPadding(UI.dp(context,8),UI.dp(context,6),UI.dp(context,8),UI.dp(context,6)); setBackgroundColor(0xFFFFFFFF);
        JSONObject catalog=new JSONObject(new String(Files.readAllBytes(new File(assets,"plus-catalog.json").toPath()), StandardCharsets.UTF_8));
        Map<String,JSONObject> entries=new LinkedHashMap<>();
        // Entries are keyed by id in file order; a repeated id replaces the earlier object but
        // keeps its position, and this order fixes the order of symbols within each section.
        JSONArray raw=catalog.getJSONArray("entries"); for(int i=0;i<raw.length();i++){JSONObject o=raw.getJSONObject(i);entries.put(o.getString("id"),o);}
        LinearLayout top=UI.row(context); Button done=control(compact?"返回键盘":"完成",toKeyboard); done.setContentDescription("plus-close");
        UI.weighted(top,label(compact?"IPA Plus":"IPA Plus · 点选音标",15),3f,30); UI.weighted(top,done,1.5f,30); UI.full(this,top,LayoutParams.WRAP_CONTENT);
        LinearLayout systemBar=UI.row(context); UI.full(this,systemBar,LayoutParams.WRAP_CONTENT);
        EditText search=new EditText(context); search.setSingleLine(); search.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12); search.setPadding(4,0,4,0); search.setHint("搜索音标、中英文名、别名或编码"); search.setContentDescription("plus-search");
        // Hidden and unfocusable in compact mode, so query never changes from empty there.
        if(compact){search.setFocusable(false);search.setFocusableInTouchMode(false);search.setVisibility(GONE);} UI.full(this,search,32);
        LinearLayout controls=UI.row(context); if(!compact) UI.full(this,controls,LayoutParams.WRAP_CONTENT);
        TextView tip=label(compact?"上下滑动分类 · 点选直接输入":"左右滑动表格 · 上下浏览分类",10); tip.setTextColor(UI.MUTED); UI.full(this,tip,LayoutParams.WRAP_CONTENT);
        ScrollView scroll=new ScrollView(context); scroll.setContentDescription("plus-page"); LinearLayout body=UI.column(context); scroll.addView(body); addView(scroll,new LayoutParams(LayoutParams.MATCH_PARENT,0,1f));
        // Scale starts at 0.5 to match the 50% label; the arrays let the button lambdas change
        // what draw reads.
        String[] system={"ipa"}; float[] scale={0.5f}; Runnable draw=()->drawCharts(body,catalog,entries,system[0],scale[0]);
        Map<String,Button> buttons=new LinkedHashMap<>();
        // Only the button whose key equals the current system gets the highlighted colour.
        Runnable refresh=()->{for(Map.Entry<String,Button> e:buttons.entrySet()) e.getValue().setBackground(UI.keyBackground(context,e.getKey().equals(system[0])?0xFFDCEBEF:0xFFFFFFFF,0xFFCBE0EA,UI.dp(context,7)));};
        String[] systems={"ipa","extipa","voqs"};
        // Switching systems scrolls back to the top, re-highlights and redraws; the first refresh
        // highlights IPA.
        for(String current:systems){Button b=control(current.equals("ipa")?"IPA":current.equals("extipa")?"extIPA":"VoQS",()->{system[0]=current;scroll.scrollTo(0,0);refresh.run();draw.run();}); buttons.put(current,b); UI.weighted(systemBar,b,1,30);} refresh.run();
        TextView sizeValue=label("50%",11); sizeValue.setGravity(Gravity.CENTER);
        // Steps of 0.10 are clamped to 0.20–1.30: from 0.5, three presses of minus reach 0.2 and
        // further presses stay there, and Math.round keeps the label at whole percents despite
        // float error.
        UI.weighted(controls,control("字号 −",()->{scale[0]=Math.max(.20f,scale[0]-.10f);sizeValue.setText(Math.round(scale[0]*100)+"%");draw.run();}),1,28); UI.weighted(controls,sizeValue,1,28); UI.weighted(controls,control("字号 ＋",()->{scale[0]=Math.min(1.30f,scale[0]+.10f);sizeValue.setText(Math.round(scale[0]*100)+"%");draw.run();}),1,28);
        // Every keystroke stores the text, scrolls to the top and rebuilds all chart views.
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){query=s.toString();scroll.scrollTo(0,0);draw.run();}public void afterTextChanged(Editable s){}});
        draw.run();
    }

    /**
     * Locale.ROOT keeps matching independent of the device locale; null or empty values never
     * match.
     */
    private static boolean containsIgnoreCase(String value, String lowerQuery){return value!=null&&!value.isEmpty()&&value.toLowerCase(Locale.ROOT).contains(lowerQuery);}

    /**
     * An array matches if any element contains the query; other values, numbers included, are
     * compared through their string form, and JSON null never matches.
     */
    private static boolean matchesField(Object value,String lowerQuery){if(value instanceof JSONArray){JSONArray array=(JSONArray)value;for(int i=0;i<array.length();i++)if(containsIgnoreCase(array.optString(i),lowerQuery))return true;return false;}return value!=null&&value!=JSONObject.NULL&&containsIgnoreCase(String.valueOf(value),lowerQuery);}

    /**
     * A null or blank query matches every entry; otherwise the trimmed, lowercased query is
     * searched as a substring of six fields, so "ALV" matches a nameEn containing "alveolar".
     */
    private static boolean matchesQuery(JSONObject item,String rawQuery){String q=rawQuery==null?"":rawQuery.trim(); if(q.isEmpty())return true; String lower=q.toLowerCase(Locale.ROOT);
        for(String key:new String[]{"display","insertText","nameZh","nameEn","aliases","codePoints"})if(matchesField(item.opt(key),lower))return true; return false;}

    // Matrix charts are drawn as tables first; every symbol not placed in a table is listed by section below.
    private void drawCharts(LinearLayout body, JSONObject catalog, Map<String,JSONObject> entries, String system, float scale) {
        // Both sizes scale fixed bases: at 50%, glyphs are 22*0.5 = 11 and height is 44*0.5 = 22,
        // raised to the floor of 24.
        body.removeAllViews(); Set<String> rendered=new HashSet<>(); int glyphSize=Math.round(22*scale); int height=Math.max(24,Math.round(44*scale));
        // Any exception from here on, such as a system with no chart list, stops drawing and
        // appends its message after the views already added.
        try{JSONArray charts=catalog.getJSONObject("charts").getJSONArray(system);
            for(int chart=0; chart<charts.length(); chart++){
                // Tables are drawn only in full mode with an empty query; otherwise rendered stays
                // empty and every matching symbol falls to the section lists. The glyph column
                // width starts at 36 scaled (at least 18) and widens to the widest display text,
                // measured in the same typeface and glyph size, plus 8.
                JSONObject def=charts.getJSONObject(chart); if(!compact&&query.isEmpty()&&def.optString("kind").equals("matrix")){ TextView title=label(def.getString("title"),12); title.setPadding(0,UI.dp(getContext(),6),0,UI.dp(getContext(),3)); UI.full(body,title,LayoutParams.WRAP_CONTENT); int col=UI.dp(getContext(),Math.max(18,36*scale)); Paint paint=new Paint(); paint.setTypeface(UI.ipa(getContext())); paint.setTextSize(UI.dp(getContext(),glyphSize)); JSONArray rows=def.getJSONArray("rows"); for(int r=0;r<rows.length();r++){JSONArray cells=rows.getJSONObject(r).getJSONArray("cells"); for(int c=0;c<cells.length();c++){JSONArray ids=cells.getJSONObject(c).getJSONArray("ids"); for(int id=0;id<ids.length();id++){JSONObject item=entries.get(ids.getString(id)); if(item!=null) col=Math.max(col,(int)Math.ceil(paint.measureText(item.getString("display")))+UI.dp(getContext(),8));}}}
                // Two glyph columns plus 4 for the cell's padding of 2 on each side.
                int cellWidth=col*2+UI.dp(getContext(),4); TableLayout table=new TableLayout(getContext()); table.setShrinkAllColumns(false); table.setStretchAllColumns(false);
                // The corner title is fixed at 56; column titles pass 1 so their cellWidth layout
                // params decide the width.
                TableRow header=new TableRow(getContext()); header.addView(cellTitle("方式 / 部位",56)); JSONArray columns=def.getJSONArray("columns"); for(int i=0;i<columns.length();i++) header.addView(cellTitle(columns.getString(i),1),new TableRow.LayoutParams(cellWidth,LayoutParams.WRAP_CONTENT)); table.addView(header);
                // A row is as tall as its fullest cell needs: (n+1)/2 rounds up, so 3 ids take 2
                // lines of height. Ids fill the grid by index at row i/2, column i%2, and an
                // unknown id is skipped but still leaves its slot empty. Placed ids go into
                // rendered so the lists below skip them, and the 1 right and bottom margin leaves
                // a gap between cells.
                for(int r=0;r<rows.length();r++){JSONObject row=rows.getJSONObject(r); JSONArray cells=row.getJSONArray("cells"); int lines=1; for(int i=0;i<cells.length();i++) lines=Math.max(lines,(cells.getJSONObject(i).getJSONArray("ids").length()+1)/2); int rowH=UI.dp(getContext(),lines*height+4); TableRow line=new TableRow(getContext()); line.addView(cellTitle(row.getString("label"),56),new TableRow.LayoutParams(UI.dp(getContext(),56),rowH)); for(int c=0;c<cells.length();c++){GridLayout cell=new GridLayout(getContext()); cell.setColumnCount(2); cell.setPadding(UI.dp(getContext(),2),UI.dp(getContext(),2),UI.dp(getContext(),2),UI.dp(getContext(),2)); cell.setBackgroundColor(0xFFEFF4F5); JSONArray ids=cells.getJSONObject(c).getJSONArray("ids"); for(int i=0;i<ids.length();i++){String id=ids.getString(i); JSONObject item=entries.get(id); if(item==null)continue; rendered.add(id); Button b=symbol(item); b.setTextSize(TypedValue.COMPLEX_UNIT_DIP,glyphSize); GridLayout.LayoutParams lp=new GridLayout.LayoutParams(GridLayout.spec(i/2),GridLayout.spec(i%2)); lp.width=col; lp.height=UI.dp(getContext(),height); cell.addView(b,lp);} TableRow.LayoutParams lp=new TableRow.LayoutParams(cellWidth,rowH); lp.setMargins(0,0,UI.dp(getContext(),1),UI.dp(getContext(),1)); line.addView(cell,lp);} table.addView(line);}
                // Each table scrolls sideways in its own container, with its scrollbar kept
                // visible.
                HorizontalScrollView hs=new HorizontalScrollView(getContext()); hs.setContentDescription("plus-matrix-"+def.getString("id")); hs.setHorizontalScrollBarEnabled(true); hs.setScrollbarFadingEnabled(false); hs.addView(table,new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT)); UI.full(body,hs,LayoutParams.WRAP_CONTENT);}}
                Map<String,List<JSONObject>> groups=new LinkedHashMap<>();
                // Keeps only the current system's entries that match the query and are not already
                // in a table, grouped by section in first-appearance order.
                for(JSONObject entry:entries.values()){if(!entry.getString("system").equals(system)||rendered.contains(entry.getString("id"))||!matchesQuery(entry,query))continue; groups.computeIfAbsent(entry.getString("section"),unused->new ArrayList<>()).add(entry);}
                // Shown only when neither a table nor a section list has any symbol.
                if(rendered.isEmpty()&&groups.isEmpty()){TextView empty=label("没有匹配的符号",13); empty.setTextColor(UI.MUTED); empty.setPadding(0,UI.dp(getContext(),16),0,UI.dp(getContext(),8)); UI.full(body,empty,LayoutParams.WRAP_CONTENT);}
                // Chart ids map to their titles, then fixed names for seven section keys override
                // any chart with the same id; unknown sections fall back to the raw key below.
                Map<String,String> sectionTitles=new HashMap<>(); for(int i=0;i<charts.length();i++) sectionTitles.put(charts.getJSONObject(i).getString("id"),charts.getJSONObject(i).getString("title")); sectionTitles.put("vowels","元音"); sectionTitles.put("diacritics","附加符号"); sectionTitles.put("suprasegmentals","超音段"); sectionTitles.put("other","其他符号"); sectionTitles.put("tones","声调"); sectionTitles.put("nonpulmonic","非肺部气流辅音"); sectionTitles.put("combinations","组合符号");
                // Columns per row are the usable width divided by a slot width of 46 scaled (at
                // least 30), clamped to 3–10; at 50% the slot is 30, since 23 is below the floor.
                int columns=Math.max(3,Math.min(10,(getResources().getDisplayMetrics().widthPixels-UI.dp(getContext(),42))/UI.dp(getContext(),Math.max(30,Math.round(46*scale)))));
                // A new row starts every columns entries, and Space fillers pad a partial last row
                // to the full slot count: 7 symbols in 3 columns leave 1 button plus 2 spaces,
                // while a full last row gets none.
                for(Map.Entry<String,List<JSONObject>> group:groups.entrySet()){TextView title=label(sectionTitles.getOrDefault(group.getKey(),group.getKey()),12); title.setPadding(0,UI.dp(getContext(),6),0,UI.dp(getContext(),3)); UI.full(body,title,LayoutParams.WRAP_CONTENT); LinearLayout row=null; int count=0; for(JSONObject entry:group.getValue()){if(count%columns==0){row=UI.row(getContext());UI.full(body,row,LayoutParams.WRAP_CONTENT);} Button b=symbol(entry);b.setTextSize(TypedValue.COMPLEX_UNIT_DIP,glyphSize);UI.weighted(row,b,1,height);count++;} if(row!=null)for(int i=count%columns;i>0&&i<columns;i++)UI.weighted(row,new Space(getContext()),1,height);}
            }catch(Exception ex){body.addView(UI.text(getContext(),ex.getMessage(),13));}
    }

    /**
     * Size is applied in dip units, which do not follow the system font scale.
     */
    private TextView label(String s,int sp){TextView t=UI.text(getContext(),s,sp);t.setTextSize(TypedValue.COMPLEX_UNIT_DIP,sp);return t;}
    private Button control(String s,Runnable r){Button b=UI.button(getContext(),s,r);b.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);return b;}
    /**
     * A width above 1 is applied as a fixed width in dp. A width of 1 leaves the width to the
     * layout params.
     */
    private TextView cellTitle(String value,int widthDp){TextView t=label(value,9);t.setGravity(Gravity.CENTER);t.setPadding(2,4,2,4);if(widthDp>1)t.setWidth(UI.dp(getContext(),widthDp));return t;}
    /**
     * insertText is captured when the button is built. The 23 size is overwritten by both
     * drawCharts callers with glyphSize, and a missing nameZh gives an empty tooltip. Throws if
     * display, insertText or id is absent.
     */
    private Button symbol(JSONObject e) throws JSONException{String insert=e.getString("insertText");Button b=UI.ipaButton(getContext(),e.getString("display"),()->select.accept(insert));b.setTypeface(UI.ipa(getContext()));b.setTextSize(23f);b.setElevation(0f);b.setBackgroundColor(0);b.setTooltipText(e.optString("nameZh"));b.setContentDescription("plus-"+e.getString("id"));return b;}
}
