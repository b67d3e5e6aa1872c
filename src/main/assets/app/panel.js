/*
 * The panel's script, shared by app.html and market-tour.html. Each request is JSON {id, name, args}
 * handed to the app's FutBridge; Session answers through FutReply (chunks joined until done),
 * FutEvents and FutStop.
 */
'use strict';
const $ = (id) => document.getElementById(id);
const calls = new Map();
let seq = 0;
let stopped = true;

function send(name, args = [{}]) {
  const id = `p${Date.now().toString(36)}_${++seq}`;
  return new Promise((resolve, reject) => {
    calls.set(id, { parts: [], resolve, reject });
    FutBridge.send(JSON.stringify({ id, name, args }));
  });
}

window.FutReply = (id, chunk, done, error) => {
  const call = calls.get(id);
  if (!call) return;
  if (!done) return void call.parts.push(chunk);
  calls.delete(id);
  if (error) call.reject(new Error(error));
  else call.resolve(call.parts.join(''));
};
window.FutEvents = (events) => {
  for (const event of events) {
    const line = document.createElement('li');
    line.textContent = JSON.stringify(event);
    $('events').append(line);
  }
};
window.FutStop = () => {
  stopped = true;
  show('Tur durduruldu.');
};

function show(text) {
  $('result').textContent = text;
}
function on(id, type, run) {
  $(id)?.addEventListener(type, (e) => {
    e.preventDefault();
    return run().catch((error) => show(error.message));
  });
}

// app.html: one command with its JSON argument, the persona, and the public-data lookup.
for (const name of [
  'readPersona', 'syncExtras', 'listTeamsInPage', 'readConceptPageInPage', 'fillSearchInPage',
  'readPileInPage', 'readSbcInPage', 'placeSquadInPage', 'clubSquadsInPage', 'squadMapInPage',
  'openSbcInPage', 'objectivesInPage', 'cacheMissingInPage', 'submitSbcInPage',
  'buyMissingInPage', 'transferActInPage', 'marketLowInPage', 'transferMetaInPage',
]) {
  const option = document.createElement('option');
  option.textContent = name;
  $('name')?.append(option);
}
on('command', 'submit', async () => show(await send($('name').value, [JSON.parse($('args').value || '{}')])));
on('refresh', 'click', async () => {
  const persona = JSON.parse(await send('readPersona'));
  $('persona').textContent = `${persona.name} · ${persona.coins} jeton`;
});
on('lookup', 'submit', async () => {
  const q = $('q').value;
  const answer = await fetch(`/public-data?url=${encodeURIComponent($('url').value)}${q ? `&q=${encodeURIComponent(q)}` : ''}`);
  $('data').textContent = answer.ok ? await answer.text() : `Reddedildi: ${answer.status}`;
});

// market-tour.html: beginTour, then for each card its lowest price and a purchase within the
// budget left, until the cards run out, FutStop or an error; endTour closes it.
on('tour', 'submit', async () => {
  const account = String(JSON.parse(await send('readPersona')).id);
  const ids = $('ids').value.split(/[\s,]+/).map(Number).filter((n) => n > 0);
  const noBudget = $('noBudget').checked;
  const budget = noBudget ? 0 : Number($('budget').value);
  const destination = $('destination').value;
  const profit = Number($('profit').value);
  const runId = crypto.randomUUID();
  await send('beginTour', [{ runId, ids, budget, noBudget, destination, profit, account }]);
  stopped = false;
  let left = noBudget ? Infinity : budget;
  let bought = 0;
  try {
    for (const resourceId of ids) {
      const low = stopped ? null : JSON.parse(await send('marketLowInPage', [{ resourceId }]));
      if (stopped) break;
      if (!low.price || low.price > left) continue;
      const item = { resourceId, maxBuy: low.price };
      const args = { tour: true, runId, account, destination, profit, budget: Math.min(left, 15e6), items: [item] };
      const result = JSON.parse(await send('buyMissingInPage', [args]));
      if (result.uncertain) break;
      if (result.bought.length) {
        bought += result.bought.length;
        left -= result.spent;
      }
    }
  } finally {
    stopped = true;
    await send('endTour');
  }
  show(`Tur bitti: ${bought} kart alındı.${left === Infinity ? '' : ` Kalan bütçe: ${left}`}`);
});
on('end', 'click', async () => {
  stopped = true;
  await send('endTour');
});
