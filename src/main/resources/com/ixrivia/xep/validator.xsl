<?xml version="1.0"?>
<!-- Validates XSL-FO input. Each fault is an xsl:message "[error] path: text" or "[warning] path: text".
     Strictness 1 reports errors only; 2 adds footnotes the layout cannot place (FOOTNOTE_REORDERING
     moves them) and ids inside markers (repeated at each retrieval); 3 adds the CSS compatibility forms. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
<xsl:param name="strictness"/>
<xsl:variable name="fo" select="'http://www.w3.org/1999/XSL/Format'"/>
<xsl:variable name="rx" select="'http://www.ixrivia.com/XSL/Extensions'"/>
<xsl:key name="m" match="fo:simple-page-master|fo:page-sequence-master" use="@master-name"/>
<xsl:key name="r" match="fo:region-body" use="concat(@region-name,substring('xsl-region-body',1,15*not(@region-name)))"/>
<xsl:key name="id" match="*" use="@id"/>

<!-- name=K:model; K is the element's kind: B block, I inline, N neutral, O out-of-line, X other. The model
     lists the children allowed: by kind, by name between commas, # for text. -->
<xsl:variable name="T" select="' root=X:,layout-master-set,declarations,page-sequence,rx:outline,rx:meta-info,rx:javascript,;
 declarations=X:,color-profile,; color-profile=X:; layout-master-set=X:,simple-page-master,page-sequence-master,;
 page-sequence-master=X:,single-page-master-reference,repeatable-page-master-reference,repeatable-page-master-alternatives,;
 single-page-master-reference=X:; repeatable-page-master-reference=X:; conditional-page-master-reference=X:;
 repeatable-page-master-alternatives=X:,conditional-page-master-reference,;
 simple-page-master=X:,region-body,region-before,region-after,region-start,region-end,; region-body=X:;
 region-before=X:; region-after=X:; region-start=X:; region-end=X:; page-sequence=X:,title,static-content,flow,;
 flow=X:BNO; static-content=X:BNO; title=X:#IN; block=B:#BINO,initial-property-set,; block-container=B:BNO;
 bidi-override=I:#BINO; character=I:; initial-property-set=X:; external-graphic=I:; instream-foreign-object=I:;
 inline=I:#BINO; inline-container=I:BNO; leader=I:#IN; page-number=I:; page-number-citation=I:;
 page-number-citation-last=I:; table-and-caption=B:,table-caption,table,;
 table=B:,table-column,table-header,table-footer,table-body,; table-caption=X:BNO; table-column=X:;
 table-header=X:,table-row,table-cell,; table-footer=X:,table-row,table-cell,; table-body=X:,table-row,table-cell,;
 table-row=X:,table-cell,; table-cell=X:BNO; list-block=B:,list-item,; list-item=X:,list-item-label,list-item-body,;
 list-item-label=X:BNO; list-item-body=X:BNO; basic-link=I:#BINO; float=O:BNO; footnote=O:,inline,footnote-body,;
 footnote-body=X:BNO; wrapper=N:#BINO; marker=N:#BINO; retrieve-marker=N:; multi-switch=N:,multi-case,;
 multi-case=X:#BINO; multi-toggle=I:#BINO; multi-properties=N:,multi-property-set,wrapper,; multi-property-set=X:;
 rx:outline=X:,rx:bookmark,; rx:bookmark=X:,rx:bookmark-label,rx:bookmark,; rx:bookmark-label=X:#;
 rx:meta-info=X:,rx:meta-field,; rx:meta-field=X:; rx:page-index=I:,rx:index-item,; rx:index-item=X:;
 rx:begin-index-range=N:; rx:end-index-range=N:; rx:change-bar-begin=N:; rx:change-bar-end=N:; rx:pinpoint=N:;
 rx:javascript=X:#;'"/>

<!-- Required children, and attributes (@) -->
<xsl:variable name="R" select="' root=layout-master-set page-sequence; layout-master-set=simple-page-master;
 simple-page-master=@master-name region-body; page-sequence-master=@master-name; single-page-master-reference=@master-reference;
 repeatable-page-master-reference=@master-reference; conditional-page-master-reference=@master-reference;
 repeatable-page-master-alternatives=conditional-page-master-reference; page-sequence=@master-reference flow;
 flow=@flow-name; static-content=@flow-name; table=table-body; table-and-caption=table; list-block=list-item;
 list-item=list-item-label list-item-body; footnote=inline footnote-body; page-number-citation=@ref-id;
 page-number-citation-last=@ref-id; external-graphic=@src; marker=@marker-class-name; retrieve-marker=@retrieve-class-name;
 multi-switch=multi-case; rx:outline=rx:bookmark; rx:bookmark=rx:bookmark-label; rx:meta-field=@name @value;
 rx:index-item=@ref-key; rx:begin-index-range=@id; rx:end-index-range=@ref-id; rx:javascript=@name;'"/>

<!-- Keywords of enumerated properties; # allows an integer -->
<xsl:variable name="K" select="'|text-align|text-align-last|=relative start center end justify inside outside left right;
 |font-style|=normal italic oblique backslant; |font-weight|=normal bold bolder lighter 100 200 300 400 500 600 700 800 900;
 |font-variant|=normal small-caps; |display-align|=auto before center after; 
 |break-before|break-after|=auto column page even-page odd-page; |keep-together|keep-with-next|keep-with-previous|=auto always #;
 |border-style|border-top-style|border-bottom-style|border-left-style|border-right-style|border-before-style|border-after-style|border-start-style|border-end-style|=none hidden dotted dashed solid double groove ridge inset outset;
 |white-space-collapse|hyphenate|table-omit-header-at-break|table-omit-footer-at-break|ends-row|starts-row|precedence|=true false;
 |linefeed-treatment|=ignore preserve treat-as-space treat-as-zero-width-space;
 |white-space-treatment|=ignore preserve ignore-if-before-linefeed ignore-if-after-linefeed ignore-if-surrounding-linefeed;
 |wrap-option|=wrap no-wrap; |text-transform|=none capitalize uppercase lowercase; |span|=none all;
 |overflow|=visible hidden scroll error-if-overflow auto; |leader-pattern|=space rule dots use-content;
 |table-layout|=auto fixed; |border-collapse|=collapse collapse-with-precedence separate;
 |reference-orientation|=0 90 180 270 -90 -180 -270;
 |force-page-count|=auto even odd end-on-even end-on-odd no-force; |odd-or-even|=odd even any;
 |blank-or-not-blank|=blank not-blank any; |page-position|=first last rest any;
 |float|=before start end left right inside outside none; |clear|=start end left right inside outside both none;
 |starting-state|=show hide;
 |retrieve-position|=first-starting-within-page first-including-carryover last-starting-within-page last-ending-within-page;
 |retrieve-boundary|=page page-sequence document;
 |initial-page-number|=auto auto-odd auto-even #;'"/>

<xsl:template match="/">
  <xsl:apply-templates select="*"><xsl:with-param name="m" select="',root,'"/></xsl:apply-templates>
</xsl:template>

<xsl:template match="*">
  <xsl:param name="m"/>
  <xsl:variable name="ns" select="namespace-uri()"/>
  <xsl:variable name="q" select="concat(substring('rx:',1,3*($ns=$rx)),substring(local-name(),1,99*($ns=$rx or $ns=$fo)))"/>
  <xsl:variable name="e" select="substring-before(substring-after($T,concat(' ',$q,'=')),';')"/>
  <xsl:variable name="c" select="substring-after($e,':')"/>
  <xsl:choose>
    <xsl:when test="not($e)">
      <xsl:if test="not(parent::fo:declarations and $ns!=$fo and $ns!=$rx)">
        <xsl:call-template name="msg"><xsl:with-param name="t" select="concat(name(),' is not an XSL-FO or extension element')"/></xsl:call-template>
      </xsl:if>
    </xsl:when>
    <xsl:otherwise>
      <xsl:if test="not(contains($m,concat(',',$q,',')) or contains($m,substring($e,1,1)))">
        <xsl:call-template name="msg"><xsl:with-param name="t" select="concat(name(),' is not allowed in ',name(..))"/></xsl:call-template>
      </xsl:if>
      <xsl:if test="(self::fo:footnote or self::fo:float) and ancestor::*[self::fo:footnote or self::fo:float]">
        <xsl:call-template name="msg"><xsl:with-param name="t" select="concat(name(),' is not allowed inside a footnote or float')"/></xsl:call-template>
      </xsl:if>
      <xsl:if test="$strictness &gt; 1 and self::fo:footnote and ancestor::*[self::fo:table-header or self::fo:table-footer or self::fo:block-container]">
        <xsl:call-template name="msg"><xsl:with-param name="t" select="'the layout cannot place a footnote here'"/><xsl:with-param name="w" select="1"/></xsl:call-template>
      </xsl:if>
      <xsl:if test="text()[normalize-space()] and not(contains($c,'#'))">
        <xsl:call-template name="msg"><xsl:with-param name="t" select="concat('text is not allowed in ',name())"/></xsl:call-template>
      </xsl:if>
      <xsl:call-template name="need"><xsl:with-param name="l" select="substring-before(substring-after($R,concat(' ',$q,'=')),';')"/></xsl:call-template>
      <xsl:apply-templates select="@*"/>
      <xsl:if test="not(self::fo:instream-foreign-object)">
        <xsl:apply-templates select="*"><xsl:with-param name="m" select="$c"/></xsl:apply-templates>
      </xsl:if>
    </xsl:otherwise>
  </xsl:choose>
</xsl:template>

<!-- Reports each name of the list l that is neither a child nor (with @) an attribute -->
<xsl:template name="need">
  <xsl:param name="l"/>
  <xsl:variable name="n" select="substring-before(concat(normalize-space($l),' '),' ')"/>
  <xsl:if test="$n">
    <xsl:if test="not(@*[concat('@',name())=$n] or *[namespace-uri()=$fo and local-name()=$n or namespace-uri()=$rx and concat('rx:',local-name())=$n])">
      <xsl:call-template name="msg"><xsl:with-param name="t" select="concat('missing ',substring('attribute ',1,10*starts-with($n,'@')),translate($n,'@',''))"/></xsl:call-template>
    </xsl:if>
    <xsl:call-template name="need"><xsl:with-param name="l" select="substring-after(normalize-space($l),' ')"/></xsl:call-template>
  </xsl:if>
</xsl:template>

<xsl:template match="@master-reference">
  <xsl:if test="not(key('m',.)[self::fo:simple-page-master or current()/parent::fo:page-sequence])">
    <xsl:call-template name="msg"><xsl:with-param name="t" select="concat('master-reference=&quot;',.,'&quot; names no ',substring('simple-page-',1,12*not(parent::fo:page-sequence)),'master')"/></xsl:call-template>
  </xsl:if>
</xsl:template>

<xsl:template match="@master-name">
  <xsl:if test="key('m',.)[2]">
    <xsl:call-template name="msg"><xsl:with-param name="t" select="concat('master-name=&quot;',.,'&quot; is used twice')"/></xsl:call-template>
  </xsl:if>
</xsl:template>

<xsl:template match="fo:flow/@flow-name">
  <xsl:if test="not(key('r',.))">
    <xsl:call-template name="msg"><xsl:with-param name="t" select="concat('flow-name=&quot;',.,'&quot; names no region-body')"/></xsl:call-template>
  </xsl:if>
</xsl:template>

<xsl:template match="@id">
  <xsl:if test="key('id',.)[2]">
    <xsl:call-template name="msg"><xsl:with-param name="t" select="concat('id=&quot;',.,'&quot; is used twice')"/></xsl:call-template>
  </xsl:if>
  <xsl:if test="$strictness &gt; 1 and ancestor::fo:marker">
    <xsl:call-template name="msg"><xsl:with-param name="t" select="'an id inside fo:marker is repeated at each retrieval'"/><xsl:with-param name="w" select="1"/></xsl:call-template>
  </xsl:if>
</xsl:template>

<xsl:template match="@ref-id|@internal-destination">
  <xsl:if test="not(key('id',.))">
    <xsl:call-template name="msg"><xsl:with-param name="t" select="concat(name(),'=&quot;',.,'&quot; names no id')"/></xsl:call-template>
  </xsl:if>
</xsl:template>

<xsl:template match="@*">
  <xsl:variable name="n" select="substring-before(concat(name(),'.'),'.')"/>
  <xsl:variable name="v" select="normalize-space()"/>
  <xsl:variable name="k" select="substring-before(substring-after(substring-after($K,concat('|',$n,'|')),'='),';')"/>
  <xsl:choose>
    <xsl:when test="namespace-uri()"/>
    <xsl:when test="$k">
      <xsl:if test="not(contains(concat(' ',$k,' '),concat(' ',$v,' ')) or $v='inherit' or contains($v,'(') or contains($v,' ') or contains($k,'#') and floor($v)=$v)">
        <xsl:call-template name="msg"><xsl:with-param name="t" select="concat(name(),'=&quot;',.,'&quot; is not one of: ',$k)"/></xsl:call-template>
      </xsl:if>
    </xsl:when>
    <xsl:when test="number($v)=$v and $v!=0 and not(contains(name(),'prec')) and (contains($n,'width') or contains($n,'indent') or contains($n,'height') and $n!='line-height' or starts-with($n,'margin') or starts-with($n,'padding') or starts-with($n,'space-') or contains('|font-size|extent|column-gap|leader-length|rule-thickness|',concat('|',$n,'|')))">
      <xsl:call-template name="msg"><xsl:with-param name="t" select="concat(name(),'=&quot;',.,'&quot; has no unit')"/></xsl:call-template>
    </xsl:when>
  </xsl:choose>
  <xsl:if test="$strictness &gt; 2 and contains('|page-break-before|page-break-after|page-break-inside|vertical-align|white-space|position|',concat('|',$n,'|'))">
    <xsl:call-template name="msg"><xsl:with-param name="t" select="concat(name(),' is a CSS compatibility form; its XSL properties are preferred')"/><xsl:with-param name="w" select="1"/></xsl:call-template>
  </xsl:if>
</xsl:template>

<!-- One message; w makes it a warning. The path is that of the element (of the attribute's element). -->
<xsl:template name="msg">
  <xsl:param name="t"/>
  <xsl:param name="w"/>
  <xsl:message><xsl:value-of select="concat('[',substring('errorwarning',1+5*boolean($w),5+2*boolean($w)),'] ')"/>
    <xsl:for-each select="ancestor-or-self::*">
      <xsl:value-of select="concat('/',name())"/>
      <xsl:if test="../*[name()=name(current())][2]"><xsl:value-of select="concat('[',count(preceding-sibling::*[name()=name(current())])+1,']')"/></xsl:if>
    </xsl:for-each>
    <xsl:value-of select="concat(': ',$t)"/></xsl:message>
</xsl:template>
</xsl:stylesheet>
