(: Turns the plan document written by ExplainPlanVisitor into an XHTML page.
   $planExplainDoc: the plan document; $resourceLocation: base URI of the page's style sheet. :)
declare default element namespace "http://www.w3.org/1999/xhtml";

declare variable $planExplainDoc as document-node() external;
declare variable $resourceLocation as xs:string external;

declare function local:operator($op as element()) as element()
{
  <li>
    <span class="operator">{ string($op/@name) }</span>
    <span class="variables"> ({ string($op/@nrVariables) } variables)</span>
    {
      if ($op/*:property) then
        <table class="properties">{
          for $p in $op/*:property
          return <tr><td class="name">{ string($p/@name) }</td><td class="value">{ string($p) }</td></tr>
        }</table>
      else ()
    }
    { for $e in $op/*:expression return <pre class="expression">{ string($e) }</pre> }
    { if ($op/*:operator) then <ul>{ for $c in $op/*:operator return local:operator($c) }</ul> else () }
  </li>
};

document {
  <html>
    <head>
      <title>Query plan</title>
      <link rel="stylesheet" type="text/css" href="{ concat($resourceLocation, '/plan.css') }"/>
    </head>
    <body>{
      for $plan in $planExplainDoc/*:plan/*:executionPlan
      return
        <div class="executionPlan">
          <h2>{ string($plan/@name) }</h2>
          {
            if ($plan/*:variable) then
              <table class="variables">
                <tr><th>index</th><th>variable</th><th>references</th></tr>
                {
                  for $v in $plan/*:variable
                  return <tr><td>{ string($v/@index) }</td><td>{ string($v/@name) }</td><td>{ string($v/@references) }</td></tr>
                }
              </table>
            else ()
          }
          <ul class="operators">{ for $op in $plan/*:operator return local:operator($op) }</ul>
        </div>
    }</body>
  </html>
}
